package mlxy.pickerchu;

/**
 * Class for accessing Android resources.
 */
public final class R {

    public static final class string {
        /**
         * The application's name.
         */
        public static final int app_name = 0x7f0d001f;
    }
}
