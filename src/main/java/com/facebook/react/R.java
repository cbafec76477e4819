package com.facebook.react;

public final class R {
    private R() {
    }

    public static final class id {
        public static int accessibility_actions = 2131361848;
        public static int accessibility_collection_item = 2131361849;
        public static int accessibility_links = 2131361850;
        public static int accessibility_role = 2131361851;
        public static int accessibility_state = 2131361852;
        public static int filter = 2131361853;
        public static int invalidate_transform = 2131361854;
        public static int react_test_id = 2131361855;
        public static int role = 2131361856;
        public static int use_hardware_layer = 2131361857;

        private id() {
        }
    }
}
