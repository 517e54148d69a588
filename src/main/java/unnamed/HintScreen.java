package unnamed;

//提示信息的界面
public final class HintScreen extends Screen {
	// The screen that keeps its frame ticks while this hint is shown
	private Widget target;
	
	
	public HintScreen(Widget title, String str1, String str2, TextLabel softKey, BackgroundPanel countdown) {
		setTitleBar(title);
		setSoftKeys(null, softKey);
		//倒计时
		int countdownWidth = width;
		// The countdown fills the space between the title and the soft keys.
		int belowTitle = height - title.getHeight ();
        int countdownHeight = belowTitle - getSoftKeyHeight();
        countdown.setSize(countdownWidth, countdownHeight);
        int x = 0;
        int y = title.getHeight ();
		countdown.setPosition(x, y);
	    addChild(countdown);

		//POINT 绘制提示动画
	    ContentPanel point = loadHintPanel();
		int x_main = (width - point.getWidth()) / 2;
		// The animation sits 10 px below the vertical center.
		int y_main = (height / 2) + 10;
		point.setPosition(x_main, y_main);
		addChild(point);

		//POINT 第一行文字
	    TextLabel meg1 = new TextLabel(str1);
	    meg1.textColor = 2887952;
	    int x_meg = (width - meg1.getWidth()) / 2;
	    // The first line sits two line heights plus 4 px above center, and the second one line
	    // height plus 4 px above it, so they stack without overlap.
	    int y_meg = (height / 2) - (meg1.getHeight() << 1) - 4;
		meg1.setPosition(x_meg, y_meg);
	    addChild(meg1);
	    
	    //POINT 第二行文字
	    TextLabel meg2 = new TextLabel(str2);
	    meg2.textColor = 2887952;
	    int x_meg2 = (width - meg2.getWidth()) / 2;
	    int y_meg2 = (height / 2) - meg2.getHeight() - 4;
	    meg2.setPosition(x_meg2, y_meg2);
	    addChild(meg2);

	    //POINT 按时间选一条提示
	    int textId[] = { 31, 30, 29, 28, 35,
	    		36, 27, 26, 25, 24, 
	    		34, 33, 32};
	    // The hint is picked by the current second, so it varies between openings. The index is
	    // always 0..12.
	    int index =  (int)(System.currentTimeMillis() / 1000) % textId.length;
	    String oneOfhint = SafeBrowserView.loadText(textId[index]);
	    TextLabel hint = new TextLabel();
	    hint.textColor = 2887952;
	    // The hint wraps at 90% of the screen width.
	    hint.setText(oneOfhint, (width * 9) / 10, true);
	    hint.setAlignment(1);
	    
	    int x_hint = (width - hint.getWidth()) / 2;
	    int y_hint = (height * 2) / 3;
	    hint.setPosition(x_hint, y_hint);
	    int y_hintPos = hint.getY() + hint.getHeight();
	    
	    int y_softhKey = height - (getSoftKeyHeight() + 4);
	    // If the hint would reach into the soft key band (with a 4 px margin), it moves up so its
	    // bottom sits on that line.
	    if(y_hintPos > y_softhKey) {
			x_hint = hint.getX();
			y_hint = y_softhKey - hint.getHeight();
			hint.setPosition(x_hint, y_hint);
	    }
	    
	    addChild(hint);
	}
	
	//加载提示动画
	public static ContentPanel loadHintPanel() {
		// Returns a panel showing the first animation of set (4, 0) from the pack.
		GameDataStore data = GameDataStore.load("/localAni.pak");
		AnimationSet set = (AnimationSet)data.getItem(4, 0);
		Animation frame = (Animation)set.getChild(0);
		data.collectOne(frame);
		return frame.createPanel();
	}
	
	//释放资源
	public final void setTarget(Widget target) {
		this.target = target;
	}
	
	public final void tick() {
		// Also ticks the target screen, if there is one.
		super.tick();
		if(target != null)
			target.tick();
	}
}
