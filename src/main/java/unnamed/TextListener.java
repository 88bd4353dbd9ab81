package unnamed;

/**
 * Sink for text, one string per call.
 */
public abstract interface TextListener {

   /**
    * Receives one string per call and returns nothing.
    */
   void report(String text);

}
