package coldfusion.tagext;

/**
 * A tag whose body the compiler turns into a function; it is given the function's name.
 */
public interface FunctionGeneratorTag {
   /**
    * Receives the name of the function the body becomes.
    */
   void setFunctionName(String name);
}
