package pkg;

/** @wi.implements PROJ/WI-12 the message */
public class Outer {
    // @wi WI-5:77 field note
    private int count;

    public static class Inner {
        /**
         * Does it.
         * {@wi.verifies WI-7 first line
         *   second line}
         */
        public void method(int a, String b) {
            /* @wi OTHER/WI-8 */
            Runnable r = () -> System.out.println(a + b);
        }
    }
}
