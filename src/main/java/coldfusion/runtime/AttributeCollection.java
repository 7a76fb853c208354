package coldfusion.runtime;

/**
 * Named attributes, such as a component's metadata; keys are looked up without regard to case.
 */
public class AttributeCollection extends Struct {
}
