package app.ralrevel.preview;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_ralrevel_background = 2131099713;

        private color() {
        }
    }

    public static final class drawable {
        public static int food_apple = 2131230838;
        public static int food_apricot = 2131230839;
        public static int food_avocado = 2131230840;
        public static int food_bacon = 2131230841;
        public static int food_baguette = 2131230842;
        public static int food_banana = 2131230843;
        public static int food_beans = 2131230844;
        public static int food_beef = 2131230845;
        public static int food_blueberry = 2131230846;
        public static int food_bread = 2131230847;
        public static int food_broccoli = 2131230848;
        public static int food_buckwheat = 2131230849;
        public static int food_burger = 2131230850;
        public static int food_butter = 2131230851;
        public static int food_cabbage = 2131230852;
        public static int food_cake = 2131230853;
        public static int food_candy = 2131230854;
        public static int food_carrot = 2131230855;
        public static int food_cereal = 2131230856;
        public static int food_cereal_bar = 2131230857;
        public static int food_cheese = 2131230858;
        public static int food_cherry = 2131230859;
        public static int food_chicken = 2131230860;
        public static int food_chips = 2131230861;
        public static int food_chocolate = 2131230862;
        public static int food_coconut = 2131230863;
        public static int food_coffee = 2131230864;
        public static int food_cookie = 2131230865;
        public static int food_corn = 2131230866;
        public static int food_cottage_cheese = 2131230867;
        public static int food_cream = 2131230868;
        public static int food_croissant = 2131230869;
        public static int food_cucumber = 2131230870;
        public static int food_doughnut = 2131230871;
        public static int food_dumplings = 2131230872;
        public static int food_egg = 2131230873;
        public static int food_eggplant = 2131230874;
        public static int food_fish = 2131230875;
        public static int food_fries = 2131230876;
        public static int food_garlic = 2131230877;
        public static int food_granola = 2131230878;
        public static int food_grapes = 2131230879;
        public static int food_ice_cream = 2131230880;
        public static int food_juice = 2131230881;
        public static int food_kefir = 2131230882;
        public static int food_kiwi = 2131230883;
        public static int food_lamb = 2131230884;
        public static int food_latte = 2131230885;
        public static int food_lemon = 2131230886;
        public static int food_lentils = 2131230887;
        public static int food_mango = 2131230888;
        public static int food_melon = 2131230889;
        public static int food_milk = 2131230890;
        public static int food_mushroom = 2131230891;
        public static int food_noodles = 2131230892;
        public static int food_nuts = 2131230893;
        public static int food_oats = 2131230894;
        public static int food_omelette = 2131230895;
        public static int food_onion = 2131230896;
        public static int food_orange = 2131230897;
        public static int food_pancakes = 2131230898;
        public static int food_pasta = 2131230899;
        public static int food_peach = 2131230900;
        public static int food_pear = 2131230901;
        public static int food_peas = 2131230902;
        public static int food_pepper = 2131230903;
        public static int food_pie = 2131230904;
        public static int food_pineapple = 2131230905;
        public static int food_pita = 2131230906;
        public static int food_pizza = 2131230907;
        public static int food_plum = 2131230908;
        public static int food_pomegranate = 2131230909;
        public static int food_popcorn = 2131230910;
        public static int food_pork = 2131230911;
        public static int food_potato = 2131230912;
        public static int food_pretzel = 2131230913;
        public static int food_pumpkin = 2131230914;
        public static int food_quinoa = 2131230915;
        public static int food_raspberry = 2131230916;
        public static int food_rice = 2131230917;
        public static int food_salad = 2131230918;
        public static int food_salmon = 2131230919;
        public static int food_sandwich = 2131230920;
        public static int food_sausage = 2131230921;
        public static int food_shrimp = 2131230922;
        public static int food_smoothie = 2131230923;
        public static int food_soda = 2131230924;
        public static int food_soup = 2131230925;
        public static int food_stew = 2131230926;
        public static int food_strawberry = 2131230927;
        public static int food_sushi = 2131230928;
        public static int food_tea = 2131230929;
        public static int food_toast = 2131230930;
        public static int food_tofu = 2131230931;
        public static int food_tomato = 2131230932;
        public static int food_tuna = 2131230933;
        public static int food_turkey = 2131230934;
        public static int food_waffle = 2131230935;
        public static int food_watermelon = 2131230936;
        public static int food_yogurt = 2131230937;
        public static int ic_ralrevel_foreground = 2131230946;
        public static int ic_meal = 2131230947;
        public static int ic_mood_awful = 2131230948;
        public static int ic_mood_bad = 2131230949;
        public static int ic_mood_good = 2131230950;
        public static int ic_mood_great = 2131230951;
        public static int ic_mood_low = 2131230952;
        public static int ic_mood_okay = 2131230953;
        public static int ic_note = 2131230954;
        public static int ic_sleep = 2131230955;
        public static int ic_tab_feed = 2131230956;
        public static int ic_workout = 2131230957;

        private drawable() {
        }
    }

    public static final class font {
        public static int jetbrains_mono_medium = 2131296256;
        public static int onest = 2131296257;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_ralrevel = 2131623936;

        private mipmap() {
        }
    }

    public static final class string {
        public static int back = 2131689728;
        public static int close = 2131689729;
        public static int done = 2131689730;
        public static int edit = 2131689731;
        public static int ralrevel_meal_choose_kind = 2131689732;
        public static int ralrevel_meal_coming_soon = 2131689733;
        public static int ralrevel_meal_remove_item = 2131689734;
        public static int ralrevel_meal_search_kind = 2131689735;
        public static int save = 2131689736;

        private string() {
        }
    }

    public static final class xml {
        public static int author_photo_paths = 2131886080;

        private xml() {
        }
    }
}
