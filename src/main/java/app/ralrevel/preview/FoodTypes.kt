/*
 * Maps free-text food names and stored codes to a fixed catalogue of food types, each with its own
 * drawable. The catalogue list is built once, when the object is first used. A code index and a
 * list of words ordered by length are built from that list at the same time. Item lookups use the
 * stored code when one is present. Only when no code is stored does the name get normalized and
 * matched against the word list.
 */
package app.ralrevel.preview

/**
 * Предопределённый набор типов еды, у каждого — своя пиктограмма.
 */
object FoodTypes {

    /**
     * Declaration order matters in two ways. Object properties initialize from top to bottom, so
     * this list must stay above byCode and names, which both read it. The word sort is stable, so
     * words of equal length are tried in the order their types appear here, and an earlier entry
     * wins a tie. The optional fourth argument holds extra names written as one string with '|'
     * between them.
     */
    val all: List<FoodType> = listOf(
        // --- Овощи ---
        FoodType("carrot", "Морковь", R.drawable.food_carrot),
        FoodType("tomato", "Помидор", R.drawable.food_tomato, "томат"),
        FoodType("cucumber", "Огурец", R.drawable.food_cucumber),
        FoodType("broccoli", "Брокколи", R.drawable.food_broccoli),
        FoodType("potato", "Картофель", R.drawable.food_potato, "картошка"),
        FoodType("onion", "Лук", R.drawable.food_onion),
        FoodType("garlic", "Чеснок", R.drawable.food_garlic),
        FoodType("pepper", "Сладкий перец", R.drawable.food_pepper),
        FoodType("eggplant", "Баклажан", R.drawable.food_eggplant),
        FoodType("cabbage", "Капуста", R.drawable.food_cabbage),
        FoodType("pumpkin", "Тыква", R.drawable.food_pumpkin),
        FoodType("mushroom", "Грибы", R.drawable.food_mushroom, "шампиньон"),
        FoodType("corn", "Кукуруза", R.drawable.food_corn),
        FoodType("peas", "Горошек", R.drawable.food_peas),
        FoodType("avocado", "Авокадо", R.drawable.food_avocado),

        // --- Фрукты и ягоды ---
        FoodType("apple", "Яблоко", R.drawable.food_apple, "яблоки"),
        FoodType("banana", "Банан", R.drawable.food_banana),
        FoodType("orange", "Апельсин", R.drawable.food_orange),
        FoodType("pear", "Груша", R.drawable.food_pear),
        FoodType("grapes", "Виноград", R.drawable.food_grapes, "grape"),
        FoodType("strawberry", "Клубника", R.drawable.food_strawberry),
        FoodType("lemon", "Лимон", R.drawable.food_lemon),
        FoodType("peach", "Персик", R.drawable.food_peach),
        FoodType("cherry", "Вишня", R.drawable.food_cherry),
        FoodType("watermelon", "Арбуз", R.drawable.food_watermelon),
        FoodType("kiwi", "Киви", R.drawable.food_kiwi),
        FoodType("pineapple", "Ананас", R.drawable.food_pineapple),
        FoodType("mango", "Манго", R.drawable.food_mango),
        FoodType("blueberry", "Черника", R.drawable.food_blueberry),
        FoodType("plum", "Слива", R.drawable.food_plum),
        FoodType("apricot", "Абрикос", R.drawable.food_apricot),
        FoodType("pomegranate", "Гранат", R.drawable.food_pomegranate),
        FoodType("raspberry", "Малина", R.drawable.food_raspberry),
        FoodType("melon", "Дыня", R.drawable.food_melon),
        FoodType("coconut", "Кокос", R.drawable.food_coconut),

        // --- Мясо, рыба, бобовые ---
        FoodType("egg", "Яйцо", R.drawable.food_egg, "яичница|яйца"),
        FoodType("chicken", "Курица", R.drawable.food_chicken, "куриная|куриное|куриный"),
        FoodType("beef", "Говядина", R.drawable.food_beef, "стейк"),
        FoodType("pork", "Свинина", R.drawable.food_pork),
        FoodType("turkey", "Индейка", R.drawable.food_turkey, "индейки"),
        FoodType("lamb", "Баранина", R.drawable.food_lamb),
        FoodType("fish", "Рыба", R.drawable.food_fish),
        FoodType("salmon", "Лосось", R.drawable.food_salmon, "сёмга|семга|форель"),
        FoodType("shrimp", "Креветки", R.drawable.food_shrimp),
        FoodType("tuna", "Тунец", R.drawable.food_tuna),
        FoodType("sausage", "Колбаса", R.drawable.food_sausage),
        FoodType("bacon", "Бекон", R.drawable.food_bacon),
        FoodType("tofu", "Тофу", R.drawable.food_tofu),
        FoodType("beans", "Фасоль", R.drawable.food_beans),
        FoodType("lentils", "Чечевица", R.drawable.food_lentils),

        // --- Молочное ---
        FoodType("milk", "Молоко", R.drawable.food_milk),
        FoodType("yogurt", "Йогурт", R.drawable.food_yogurt),
        FoodType("cheese", "Сыр", R.drawable.food_cheese, "чеддер"),
        FoodType("butter", "Масло", R.drawable.food_butter),
        FoodType("cream", "Сливки", R.drawable.food_cream),
        FoodType("cottage_cheese", "Творог", R.drawable.food_cottage_cheese),
        FoodType("kefir", "Кефир", R.drawable.food_kefir),
        FoodType("ice_cream", "Мороженое", R.drawable.food_ice_cream, "мороженое"),

        // --- Хлеб и крупы ---
        FoodType("bread", "Хлеб", R.drawable.food_bread),
        FoodType("baguette", "Багет", R.drawable.food_baguette),
        FoodType("croissant", "Круассан", R.drawable.food_croissant),
        FoodType("pretzel", "Крендель", R.drawable.food_pretzel),
        FoodType("toast", "Тост", R.drawable.food_toast),
        FoodType("pita", "Пита", R.drawable.food_pita),
        FoodType("rice", "Рис", R.drawable.food_rice, "рисовая каша"),
        FoodType("pasta", "Паста", R.drawable.food_pasta, "макароны|спагетти"),
        FoodType("noodles", "Лапша", R.drawable.food_noodles),
        FoodType("buckwheat", "Гречка", R.drawable.food_buckwheat, "гречневая каша"),
        FoodType("oats", "Овсянка", R.drawable.food_oats, "овсяная каша"),
        FoodType("cereal", "Хлопья", R.drawable.food_cereal),
        FoodType("quinoa", "Киноа", R.drawable.food_quinoa),
        FoodType("pancakes", "Блины", R.drawable.food_pancakes),
        FoodType("waffle", "Вафля", R.drawable.food_waffle),
        FoodType("granola", "Гранола", R.drawable.food_granola),
        FoodType("cereal_bar", "Злаковый батончик", R.drawable.food_cereal_bar),

        // --- Готовые блюда и перекусы ---
        FoodType("omelette", "Омлет", R.drawable.food_omelette, "omelet"),
        FoodType("soup", "Суп", R.drawable.food_soup, "борщ|бульон"),
        FoodType("salad", "Салат", R.drawable.food_salad),
        FoodType("sandwich", "Сэндвич", R.drawable.food_sandwich, "бутерброд|сэндвич"),
        FoodType("pizza", "Пицца", R.drawable.food_pizza),
        FoodType("burger", "Бургер", R.drawable.food_burger),
        FoodType("sushi", "Суши", R.drawable.food_sushi),
        FoodType("dumplings", "Пельмени", R.drawable.food_dumplings, "вареники"),
        FoodType("stew", "Рагу", R.drawable.food_stew),
        FoodType("pie", "Пирог", R.drawable.food_pie, "пирожок"),
        FoodType("cake", "Торт", R.drawable.food_cake),
        FoodType("cookie", "Печенье", R.drawable.food_cookie, "cookies"),
        FoodType("chocolate", "Шоколад", R.drawable.food_chocolate),
        FoodType("candy", "Конфеты", R.drawable.food_candy, "конфета"),
        FoodType("doughnut", "Пончик", R.drawable.food_doughnut),

        // --- Фастфуд и снеки ---
        FoodType("chips", "Чипсы", R.drawable.food_chips),
        FoodType("popcorn", "Попкорн", R.drawable.food_popcorn),
        FoodType("nuts", "Орехи", R.drawable.food_nuts, "миндаль|грецкий орех"),
        FoodType("fries", "Картофель фри", R.drawable.food_fries, "french fries"),

        // --- Напитки ---
        FoodType("coffee", "Кофе", R.drawable.food_coffee),
        FoodType(
            "latte", "Кофе с молоком", R.drawable.food_latte,
            "латте|капучино|cappuccino|coffee with milk",
        ),
        FoodType("tea", "Чай", R.drawable.food_tea, "зелёный чай"),
        FoodType("juice", "Сок", R.drawable.food_juice),
        FoodType("smoothie", "Смузи", R.drawable.food_smoothie),
        FoodType("soda", "Газировка", R.drawable.food_soda, "лимонад"),
    )

    /**
     * Indexes the catalogue by code string. If a code appeared twice, associateBy would keep the
     * later entry. A code that is not in the list looks up to null.
     */
    val byCode: Map<String, FoodType> = all.associateBy { it.code }

    /**
     * Все слова всех типов, самые длинные первыми — чтобы более длинное
     * совпадение побеждало короткое.
     */
    private val names: List<Pair<String, FoodType>> = all
        .flatMap { type -> type.words.map { it to type } }
        .sortedByDescending { (word, _) -> word.length }

    /** Подбор типа по свободному тексту: совпадение целиком, по первому или по последнему слову. */
    fun fromName(name: String?): FoodType? {
        // A null name is treated as empty text. The key is trimmed, lower-cased, has ё replaced by
        // е and has whitespace runs collapsed to one space, so "  Куриный   СУП " becomes "куриный
        // суп". An empty key can never pass the prefix or suffix tests, because both of them
        // require a space, so it can match only by equality.
        val key = foodNameKey(name ?: "")
        // Walks the words from longest to shortest and returns the type of the first hit, so a
        // longer word beats a shorter one. A word counts only if it is the whole key, a leading
        // part followed by a space, or a trailing part preceded by a space. A word sitting in the
        // middle of a longer phrase does not match, and neither does a bare substring such as
        // "суп" inside "супы". Example: if both "куриный" and "суп" are words, the key "куриный
        // суп" is tested against "куриный" first (7 letters against 3) and resolves to that word's
        // type. Multi-word entries match the same way, so a word "рисовая каша" would match the
        // key "рисовая каша с маслом" as a prefix. The comparison is plain string equality on the
        // normalized key, so it finds a word only if that word is already in the same lower-case,
        // space-normalized form. When nothing matches, the result is null.
        return names.firstOrNull { (word, _) ->
            key == word || key.startsWith("$word ") || key.endsWith(" $word")
        }?.second
    }

    /** Тип для элемента: сохранённый код важнее имени. */
    fun forItem(food: AuthorFoodValue): FoodType? =
        if (food.foodType == null) fromName(food.name) else byCode[food.foodType]
}
