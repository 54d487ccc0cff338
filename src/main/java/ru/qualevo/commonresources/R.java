package ru.qualevo.commonresources;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_notification_icon = 2131165388;

        private drawable() {
        }
    }
}
