package ee.talteza.biometric.capacitornativebiometric;

//CHECKSTYLE IGNORE check FOR NEXT 1 LINE
public final class R {
    private R() {}

    public static final class dimen {
        public static int fab_margin = 2131165332;

        private dimen() {}
    }

    public static final class string {
        public static int first_fragment_label = 2131886173;
        public static int hello_first_fragment = 2131886180;
        public static int hello_second_fragment = 2131886181;
        public static int next = 2131886278;
        public static int previous = 2131886286;
        public static int second_fragment_label = 2131886290;
        public static int my_string = 2131886275;
        public static int title_activity_auth_activity = 2131886292;

        private string() {}
    }

    public static final class id {
        public static int action_FirstFragment_to_SecondFragment = 2131296309;
        public static int action_SecondFragment_to_FirstFragment = 2131296310;
        public static int FirstFragment = 2131296263;
        public static int nav_graph = 2131296553;
        public static int SecondFragment = 2131296272;
        public static int webview = 2131296729;

        private id() {}
    }

    public static final class layout {
        public static int bridge_layout_main = 2131492900;
        public static int activity_auth_acitivy = 2131492892;

        private layout() {}
    }

    public static final class style {
        public static int AppTheme_AppBarOverlay = 2131951626;
        public static int AppTheme_PopupOverlay = 2131951630;
        public static int AppTheme_Transparent = 2131951632;

        private style() {}
    }

    public static final class navigation {
        public static int nav_graph = 2131689472;

        private navigation() {}
    }
}
