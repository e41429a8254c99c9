package iaik.xml.filter;

/**
 * The FilterParameters interface defines parameters that are used by a filter.
 * <p>
 * Implementations of FilterParameters contain parameters that are specific to
 * the type of filter used, e.g. TransformFilterParameters and
 * AlgorithmFilterParameters.
 *
 */
public interface FilterParameters {

}
