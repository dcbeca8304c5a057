package androidx.recyclerview;

public final class R {

    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int fastScrollEnabled = 2130837516;
        public static int fastScrollHorizontalThumbDrawable = 2130837517;
        public static int fastScrollHorizontalTrackDrawable = 2130837518;
        public static int fastScrollVerticalThumbDrawable = 2130837519;
        public static int fastScrollVerticalTrackDrawable = 2130837520;
        public static int layoutManager = 2130837541;
        public static int recyclerViewStyle = 2130837551;
        public static int reverseLayout = 2130837557;
        public static int spanCount = 2130837577;
        public static int stackFromEnd = 2130837578;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int fastscroll_default_thickness = 2130968618;
        public static int fastscroll_margin = 2130968619;
        public static int fastscroll_minimum_range = 2130968620;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2130968621;
        public static int item_touch_helper_swipe_escape_max_velocity = 2130968622;
        public static int item_touch_helper_swipe_escape_velocity = 2130968623;
    }

    public static final class id {
        private id() {
        }

        public static int item_touch_helper_previous_elevation = 2131165299;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130837516, 2130837517, 2130837518, 2130837519, 2130837520, 2130837541, 2130837557, 2130837577, 2130837578};
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }
}
