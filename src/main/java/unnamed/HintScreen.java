package unnamed;

import javax.microedition.lcdui.Graphics;

//提示信息的界面
public final class HintScreen extends Screen {
	// The screen that keeps its frame ticks while this hint is shown
	private Widget target;
	
	
	public HintScreen(Widget title, String firstLine, String secondLine, TextLabel softKey, BackgroundPanel background) {
		setTitleBar(title);
		setSoftKeys(null, softKey);
		//背景
		int backgroundWidth = width;
		// The background fills the space between the title and the soft keys.
		int belowTitle = height - title.getHeight ();
        int backgroundHeight = belowTitle - getSoftKeyHeight();
        background.setSize(backgroundWidth, backgroundHeight);
        int x = 0;
        int y = title.getHeight ();
		background.setPosition(x, y);
	    addChild(background);

		//POINT 绘制提示动画
	    ContentPanel point = loadHintPanel();
		int x_main = (width - point.getWidth()) / 2;
		// The animation sits 10 px below the vertical center.
		int y_main = (height / 2) + 10;
		point.setPosition(x_main, y_main);
		addChild(point);

		//POINT 第一行文字
	    TextLabel firstLabel = new TextLabel(firstLine);
	    firstLabel.textColor = 2887952;
	    int x_meg = (width - firstLabel.getWidth()) / 2;
	    // The first line sits two line heights plus 4 px above center, and the second one line
	    // height plus 4 px above it, so they stack without overlap.
	    int y_meg = (height / 2) - (firstLabel.getHeight() << 1) - 4;
		firstLabel.setPosition(x_meg, y_meg);
	    addChild(firstLabel);
	    
	    //POINT 第二行文字
	    TextLabel secondLabel = new TextLabel(secondLine);
	    secondLabel.textColor = 2887952;
	    int x_meg2 = (width - secondLabel.getWidth()) / 2;
	    int y_meg2 = (height / 2) - secondLabel.getHeight() - 4;
	    secondLabel.setPosition(x_meg2, y_meg2);
	    addChild(secondLabel);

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
	    hint.setAlignment(Graphics.HCENTER);
	    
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
		Animation animation = (Animation)set.getChild(0);
		data.collectOne(animation);
		return animation.createPanel();
	}
	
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
