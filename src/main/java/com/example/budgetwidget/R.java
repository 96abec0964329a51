package com.example.budgetwidget;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int progress_amber = 0x7f0700e1;
        public static int progress_green = 0x7f0700e2;
        public static int progress_red = 0x7f0700e3;
        public static int progress_tintable = 0x7f0700e4;
        public static int widget_background = 0x7f0700e8;

        private drawable() {
        }
    }

    public static final class id {
        public static int item_amount = 0x7f0800c8;
        public static int item_category = 0x7f0800c9;
        public static int item_progress_amber = 0x7f0800ca;
        public static int item_progress_green = 0x7f0800cb;
        public static int item_progress_red = 0x7f0800cc;
        public static int main_card = 0x7f0800db;
        public static int main_chart = 0x7f0800dc;
        public static int main_percent = 0x7f0800dd;
        public static int main_progress = 0x7f0800de;
        public static int main_settings_button = 0x7f0800df;
        public static int main_title = 0x7f0800e0;
        public static int main_total = 0x7f0800e1;
        public static int progress_amber = 0x7f08014b;
        public static int progress_green = 0x7f08014d;
        public static int progress_red = 0x7f08014f;
        public static int settings_api_token = 0x7f080172;
        public static int settings_refresh_interval = 0x7f080173;
        public static int settings_save = 0x7f080174;
        public static int settings_show_token = 0x7f080175;
        public static int settings_text_size_group = 0x7f080176;
        public static int text_size_extra_large = 0x7f0801af;
        public static int text_size_large = 0x7f0801b0;
        public static int text_size_medium = 0x7f0801b1;
        public static int text_size_small = 0x7f0801b2;
        public static int widget_empty_view = 0x7f0801d8;
        public static int widget_list = 0x7f0801d9;
        public static int widget_percent = 0x7f0801da;
        public static int widget_refresh = 0x7f0801db;
        public static int widget_root = 0x7f0801dc;
        public static int widget_title = 0x7f0801dd;
        public static int widget_total = 0x7f0801de;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_settings = 0x7f0b001d;
        public static int item_budget = 0x7f0b0030;
        public static int widget_budget = 0x7f0b006e;

        private layout() {
        }
    }

    public static final class string {
        public static int action_settings = 0x7f0e001b;
        public static int app_name = 0x7f0e001d;
        public static int settings_api_token_hint = 0x7f0e00a5;
        public static int settings_api_token_label = 0x7f0e00a6;
        public static int settings_api_token_placeholder = 0x7f0e00a7;
        public static int settings_refresh_interval_hint = 0x7f0e00a8;
        public static int settings_refresh_interval_label = 0x7f0e00a9;
        public static int settings_save = 0x7f0e00aa;
        public static int settings_saved = 0x7f0e00ab;
        public static int settings_show_token = 0x7f0e00ac;
        public static int settings_text_size_extra_large = 0x7f0e00ad;
        public static int settings_text_size_hint = 0x7f0e00ae;
        public static int settings_text_size_label = 0x7f0e00af;
        public static int settings_text_size_large = 0x7f0e00b0;
        public static int settings_text_size_medium = 0x7f0e00b1;
        public static int settings_text_size_small = 0x7f0e00b2;
        public static int settings_title = 0x7f0e00b3;
        public static int widget_hint = 0x7f0e00b7;
        public static int widget_title = 0x7f0e00b8;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BudgetTrackerWidget = 0x7f0f0221;

        private style() {
        }
    }

    public static final class xml {
        public static int budget_widget_info = 0x7f110000;

        private xml() {
        }
    }
}
