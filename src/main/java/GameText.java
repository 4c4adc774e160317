// Each table holds the English texts at index 0 and the Chinese texts at index 1.
public class GameText {

    /**
     * Both rows hold seven entries at matching positions, so one position names the same item in
     * either language. Only the English "continue" starts in lower case.
     */
    public static String[][] mainMenuItems = {
        {"continue", "Game Start", "High Score", "Sound", "Help", "About", "Exit"},
        {"继续游戏", "开始游戏", "排行榜", "声音设置", "帮助信息", "关于我们", "退出游戏"}
    };

    /**
     * Static fields initialize in textual order, so this table has to stay above menuItems, which
     * reads three of its entries. If it were moved below, the compiler would reject those reads as
     * forward references. menuItems keeps the String references it read at that moment, so putting
     * a new string into a slot here later does not change menuItems.
     */
    public static String[][] pauseMenuItems = {
        {"Resume", "Help", "Sound", "Main menu"},
        {"返回游戏", "帮助信息", "声音设置", "主菜单"}
    };

    /**
     * The start menu during play: resume, help and leave to the main menu, in the order
     * onKeyStartMenu acts on them. The words are those of pauseMenuItems, whose "Sound" has no
     * action there.
     */
    public static String[][] menuItems = {
        {pauseMenuItems[0][0], pauseMenuItems[0][1], pauseMenuItems[0][3]},
        {pauseMenuItems[1][0], pauseMenuItems[1][1], pauseMenuItems[1][3]}
    };

    public static String[] loadingText = {"Loading...", "载入中..."};
    public static String[] confirmPrompt = {"Are you sure?", "确实要这样做吗？"};
    public static String[] yesLabel = {"Yes", "是"};
    public static String[] noLabel = {"No", "否"};
    public static String[] thanksMessage = {"Thanks for playing!", "感谢您使用了示例游戏产品！"};
    public static String[] quitPrompt = {"Really quit?", "要退出吗？"};
    public static String[] pressAnyKeyText = {"Press Any Key", "按任意键继续"};
    /**
     * Both strings end in two spaces that belong to the text. Any width measured from these
     * strings includes those spaces.
     */
    public static String[] pauseText = {
        "Press Left Softkey to Continue!  ", 
        "按左键继续！  "
    };

    public static String[] newGamePrompt = {
        "Do you want to delete the present data and restart?",
        "您要删除记录重新开始吗？"
    };

    /**
     * No initializer is given, so this field holds null until some code assigns it. Anything that
     * draws or measures it before then receives null, not text.
     */
    public static String emptyText;
    /**
     * Unlike the other tables, this one is not split by language. Its three labels are picked by
     * position alone, and the first and third hold the same word.
     */
    public static String[] okBackLabels = {"OK", "back", "OK"};

    /**
     * The two characters slash and n inside these strings are plain text, not a newline escape.
     * Any code that draws them has to split on that pair itself. Each English entry follows the
     * same pattern, with the story before the first marker and the key instructions after it.
     */
    public static String[][] stageIntroTexts = {
        {
            "React to the faster and faster Bagua Palm signs./nPress corresponding directional keys to attack your opponent.",
            "Keep balance of your body with only two fingers./nPress 4/left key to lean left.Press 6/right key to lean right.Press 5/ok key to avoid lightining when count down is over.",
            "Kongfu style memorization.Memorize the styles,/npress directional keys to choose.Press 5/ok key to select.",
            "Attack the opponent's weakest point with the whole power./nFirst, find out the best attack point and press 5/ok key,then press 5/ok key when your value of anger and power approach the Maximum.You will have a total score after 3 rounds.",
            "Think yourself as light as a feather.Fly as high as you can by leaping on clouds./nPress 4/left key to fly left. Press 6/right key to fly right. Collect bonuses but don't touch black clouds.",
            "All works of God are the sources of your power.You will gain the energy and frustrate the opponents when 3 charms or more are strung together./nPress 5/ok key to select.Press directional keys to exchange position with the neighbour charms.",
            "The highest bourn of Kongfu doesn't lie in skills of foot and fist,but lie in your mind.Jump over one the chessmen to eliminate it./nPress 5/ok key to select,press directional keys to move. The best result is to leave only one chessmen,in the center of the trangle.",
            "The Arcanum of Taiji is to choose the best attack time in the process of constant changing.Adjust the position of chessmen. When three chessmen on the radius are the same,they will be eliminated by the moving power line./nPress 4/left key or 6/right key to rotate.Press 2/up key or 8/down key to select circle.Press 5/ok key to speed up the moving power line."
        },
        {
            "不断加强你的反应力，根据八卦掌的方向提示，按下对应方向键，尽可能多的攻击对手，攻击次数越多分数越高。",
            "仅仅利用两根手指，去控制全身的平衡，注意风向和闪电！左键/4键 左倾，右键/6键 右倾，中键/5键 遇到闪电跳跃。",
            "瞬间爆发力就是以全部力量攻击对手最薄弱的环节，产生最大的伤害。先看准最佳击打点按5键，然后在怒气值和击打力量同时接近最大值的时候再按5键确认击打，击打点位置以及怒气值和击打力量结合的好坏，都影响到最后结果，三轮击打后的总分。",
        }
    };


    public static String[] helpText = {
        "Go around all over the world and get the challenge of Kongfu from 8 different places, to  grasp what is the real Kongfu.",
        "前往世界各地，接受3个不同的功夫挑战，去领略功夫的真正意义。"
    };


    /**
     * These strings use the same slash-n markers. A doubled marker in the Chinese text leaves one
     * empty line between the blocks it separates.
     */
    public static String[] aboutText = {
        "KungFu/nVersion: 1.0/nDEVELOPED BY EXAMPLE GAMES/nwww.example-games.example/ntel：/n000-00000000/nEmail：/nsupport@example-games.example",
        "此亚运应用授权/n归示例运营商所有/n/n版本: 1.0/n版权所有:/n示例游戏有限公司/nwww.example-games.example/n客服电话：/n000-00000000/n客服Email：/nsupport@example-games.example"
    };

    /**
     * The two rows line up position for position: the question first, then two labels, then the on
     * and off words at positions 3 and 4.
     */
    public static String[][] soundMenuText = {
        {"Enable Sound?", "Volume", "Sound", "On", "Off"},
        {"开启音乐吗?", "音量", "声音", "开", "关"}
    };

    public static String[] namePrompt = {"Input your name:", "输入你的名字:"};

    public static String[][] resultLines = {
        {"You are the", "game over"},
        {"你得到了第", "游戏结束" }
    };

    /**
     * In both rows, positions 0 to 3 hold the count and the start word. Positions 4 and 5 each
     * hold half of the closing word, so the two halves sit at the same indices in either language.
     */
    public static String[][] countdownTexts = {
        {"3", "2", "1", "GO", "END", "ING"},
        {"3", "2", "1", "开始", "结", "束" }
    };

    public static String[][] gameOverMenuItems = {
        {"High Score", "restart", "Exit"},
        {"排行榜", "重新游戏", "返回地图"}
    };


    /**
     * There are six ratings per row, in the same order in both languages, so a single index gives
     * the same grade in either.
     */
    public static String[][] scoreRatings = {
        {"Oops", "So-so", "Good", "Cool", "Perfect", "Combo"},
        {"太坏了", "还可以", "好的", "太酷了", "完美", "连击"}
    };

    public static String[] levelUpText = {"level up", "等级提升"};

    public static String[] npcGreeting = {
        "If no opponent in mind, no opponent all over the world either.The real purpose of learning Kungfu should not attack opponents and beat them,but surmount oneself.Throw all animosity but to enjoy the delight from that! This is the real meaning of Kungfu.",
        "心中无敌者 ,则无敌于天下!学功夫目的并不一定要击倒别人，而在于自我超越，自我强大，忘记仇恨，体验超越的快乐！在这里你要战胜的真正对手其实就是你自己，经历各种挑战，去领略功夫的真正意义。"
    };


    public static String[][] stageNames = {
        {
            "Buddha Palm",
            "Two-finger Headstand",
            "Chinese boxing",
            "Brick Breaking",
            "Fly Through Air",
            "Pushing Hands",
            "Chess on mind",
            "Taiji"
        },
        {
            "如来神掌",
            "二指禅",
            "劈砖"
        }
    };

    public static String[][] stageDescriptions = {
        {
            "Fuji Mountain",
            "Golden Gate Bridge",
            "Forbidden City",
            "Greek temple",
            "Eiffel Tower",
            "pyramids",
            "Great wall",
            "Mount Rushmore"
        },
        {
            "富士山",
            "金门大桥",
            "希腊神庙"
        }
    };

    /**
     * Each row holds seven remarks in matching order. An index computed once therefore selects the
     * same remark whether row 0 or row 1 is read.
     */
    public static String[][] npcTalkTexts = {
        {
            "Oops!But don't lose heart.Practice makes perfect.I know you can do better.",
            "Great!You have very good understanding of concentration.I believe you are the winner of your life too!",
            "Good.I believe you can do better.Keep moving!",
            "You're A-OK.I think you need work harder.I expect more from you!",
            "Terrific!!I'm proud of you.Nothing can stop you now.You are really good at it!",
            "Very well!Keep moving.You can make it!",
            "You did quite well!Keep trying.I believe you can do better!"
        },
        {
            "我相信你，不要灰心，这只是开始，继续锻炼自己，往前加油吧！",
            "太神奇了！相信你已经真正领略到了专注的意义，让心境平静下来去面对人生中的各种难题吧。",
            "你很睿智！或许你只需要在突破一步，你会做得更好，抛开杂念，努力吧！",
            "结果还不错，不过还需要更多的努力，我对你充满期待！",
            "简直近乎完美，我为你而感到骄傲，你是真正的高手！",
            "这次表现非常不错！极限并不是不可突破的，你离巅峰已经不远了！",
            "做得不错，相信你可以做得更好，精准的眼力和技巧会让你走得更远。"
        }
    };

    /**
     * The first two entries read as the text before and after a number that goes between them, as
     * in "Become No." then the number, then "to unlock the next game." The third entry is a
     * complete sentence on its own.
     */
    public static String[][] unlockTexts = {
        {"Become No.", "to unlock the next game.", "The next game is unlocked."},
        {"获得No.", "能够开启下一个游戏。", "下一个游戏已经开启。"}
    };


	/**
	 * These constants hold only Chinese text and take no language index. Because they are static
	 * final and set to literals, they are compile-time constants, so other classes may copy their
	 * values in when they are compiled.
	 */
	public final static String confirmLabel = "确定";
	public final static String exitLabel = "退出";
	public final static String uploadLabel = "免费上传";
	/**
	 * Only the reference is final. The single element of this array can still be replaced by any
	 * code that can reach it.
	 */
	public final static String[] leaderboardTitle = new String[] {"积分榜"};
}
