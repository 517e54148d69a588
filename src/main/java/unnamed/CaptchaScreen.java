/*
 * Shows a captcha picture with a text box under it and sends the typed code to the server. The
 * constructor stacks an optional hint, a prompt, the picture and the input box down the page.
 * dispatchEvent maps the centre button to send, the left soft key to a new picture and the right
 * soft key to the parent screen. handleKeyPress lets FIRE start a send. Send and new picture each
 * put up a progress HintScreen, set the login page to connecting and write a packet through
 * sendCaptchaCommand.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class CaptchaScreen extends Screen
{
    /**
     * Kept after construction so the progress HintScreens reuse the same background.
     */
    private BackgroundPanel background;
    private TextLabel sendButton = new TextLabel("发送");
    private TextLabel changeButton = new TextLabel("换图");
    private TextLabel backButton = new TextLabel("返回");
    private MultiTapTextBox captchaInput = null;
    
    private short codeLength;
    
    public CaptchaScreen(Widget title, ImageWidget image, String hintText, short mode, short codeLength, BackgroundPanel background)
    {
        super();
        this.setTitleBar(title);
        this.setMargin(12, 12);
        
        this.background = background;
        
        // The background fills the area below the title, less the soft-key band.
        background.setSize(width, height - title.getHeight() - getSoftKeyHeight());
        background.setPosition(0, title.getHeight());
        this.addChild(background);
        
        this.setSoftKeys(changeButton, backButton);
        this.setCenterButton(sendButton);
        
        this.codeLength = codeLength;
        // Mode 1 takes digits only, any other mode any text.
        int constraints = mode == 1 ? TextField.NUMERIC : TextField.ANY;
        // codeLength goes to the box as its third constructor argument.
        captchaInput = new MultiTapTextBox("", constraints, this.codeLength);
        
        TextLabel inputHint = new TextLabel();
        inputHint.setText("请输入图片中的验证码:", width - 2 * contentX, false);
        inputHint.setAlignment(Graphics.LEFT);
        // Disabled, like the hint label and the picture, so it only shows text; the input box is
        // the one editable child.
        inputHint.enabled = false;
        inputHint.focusOrder = 0;
        
        // Running y position for the stack; it moves down only when a hint label is added.
        int top = contentY;
        if(hintText != null && hintText.length() > 0)
        {
            TextLabel tipLabel = new TextLabel();
            tipLabel.setText(hintText, width, false);
            tipLabel.setAlignment(Graphics.LEFT);
            tipLabel.setPosition(contentX, contentY);
            tipLabel.enabled = false;
            tipLabel.focusOrder = 0;
            addChild(tipLabel);
            
            top += tipLabel.getHeight() + 2;
        }
        
        inputHint.setPosition(contentX, top);
        // Each item sits 2 pixels below the one above. With no hint, contentY 20, prompt height 16
        // and picture height 40, the picture is at y 38 and the box at 38 + 40 + 2 = 80.
        image.setPosition(contentX, top + inputHint.getHeight() + 2);
        image.enabled = false;
        captchaInput.setPosition(contentX, top + inputHint.getHeight() + 2 + image.getHeight() + 2);
        captchaInput.editable = true;
        captchaInput.fillColor = 0xEEEEEE;
        // The box takes the picture's width and keeps its own height.
        captchaInput.setSize(image.getWidth(), captchaInput.getHeight());
        
        addChild(inputHint);
        addChild(image);
        addChild(captchaInput);
        setFocusedItem(inputHint);
    }
    
    public boolean dispatchEvent(Object command, Widget sender)
    {
        // The base screen gets the command first; only commands it leaves unhandled reach the
        // three buttons.
        if(super.dispatchEvent(command, sender)) return true;
        
        if(command == sendButton)
        {
            String code = captchaInput.text;
            // A true result means the code was rejected and a message shown, so nothing is sent.
            if(validateCaptcha(code)) return true;
            
            HintScreen hint = new HintScreen(this.header, "", "正在发送验证码", QqLoginPage.cancelButton, this.background);
            // Owner, target and parent of the progress screen are all this screen's parent, not
            // this screen.
            hint.setOwner(getParentWidget());
            hint.setTarget(getParentWidget());
            hint.setParent(getParentWidget());
            AppController.showScreen(hint);
            QqLoginPage.setConnecting(true);
            // Command 0 carries the typed code; it is not null here because validateCaptcha
            // rejects null.
            sendCaptchaCommand((short) 0, code);
            
            return true;
        }
        else if(command == changeButton)
        {
            HintScreen hint = new HintScreen(this.header, "", "正在换图", QqLoginPage.cancelButton, this.background);
            hint.setOwner(getParentWidget());
            hint.setTarget(getParentWidget());
            hint.setParent(getParentWidget());
            AppController.showScreen(hint);
            QqLoginPage.setConnecting(true);
            // Command 1 has no code and asks for a new picture.
            sendCaptchaCommand((short) 1, null);
            
            return true;
        }
        else if(command == backButton)
        {
            AppController.showScreen(getParentWidget());
            return true;
        }
        
        return false;
    }
    
    // cmd 0 sends the entered code, any other value asks for a new picture
    public static void sendCaptchaCommand(short cmd, String captcha)
    {
        // Packet body: a short command, then for command 0 a short length and one writeByte per
        // char, otherwise a single int 0. For code "ab7" that is 0, 3, then three bytes.
        DataWriter writer = ServerConnection.createPacket((short) 415, (short) 10);
        
        writer.writeShort(cmd);
        if(cmd == 0) {
            char[] ch = new char[captcha.length()];
            captcha.getChars(0, captcha.length(), ch, 0);
            writer.writeShort((short)ch.length);
            for(int j = 0; j < ch.length; j++){
                writer.writeByte(ch[j]); 
            }
        } else {
            writer.writeInt(0);
        }
        
        // The finished packet goes straight to AppController; no reply is awaited here.
        byte[] bytes = writer.toSizedBytes();
        AppController.getInstance().sendBytes(bytes);
    }
    
    
    /**
     * FIRE from any key except 5 sends the code, but only when no popup is open.
     */
    public boolean handleKeyPress(int keyCode, int gameAction)
    {
        // fire from any key other than 5
        if(this.getPopupCount() == 0 && gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5)
        {
            String captcha = captchaInput.text;
            // An empty box passes the key on to the base screen instead of showing a message.
            if(captcha == null || captcha.length() <= 0) return super.handleKeyPress(keyCode, gameAction);
            if(validateCaptcha(captcha)) return true;
            
            // Routed through dispatchEvent as if the centre button were pressed, so the key and
            // the button share one send path.
            this.dispatchEvent(this.sendButton, this);
            return true;
        }
        
        return super.handleKeyPress(keyCode, gameAction);
    }
    
    /**
     * Returns true when the code is unusable, after showing a message, and false when it may be
     * sent. Null gives the first message, and a code that is empty after trim, such as "  ", gives
     * the second.
     */
    private boolean validateCaptcha(String captcha)
    {
        int flag = 0;
        if(captcha == null) flag = 1;
        else if(captcha.trim().length() <= 0) flag = 2;
        
        if(flag == 0) return false;
        
        if(flag == 1) MessageBox.showMessage("您输入的验证码长度不符，请重新输入!");
        else if(flag == 2) MessageBox.showMessage("您输入的验证码有误，请重新输入!");
        
        return true;
    }
}
