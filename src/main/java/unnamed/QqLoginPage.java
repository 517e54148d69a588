/*
 * Runs the account login screen of the game client. It lays out a number field, a password field
 * and three option checkboxes, checks the input, and builds and sends the login packet. Replies
 * come back through onLoginReply and handleLoginResult, which show an error, open the main menu,
 * or continue a quick match or a rejoin; handleCommand routes image-verification replies to a
 * CaptchaScreen. Up to three accounts live in the static savedAccounts vector, oldest first,
 * persisted as one record each; applyAccount copies an entry into AppController.account. Static
 * connecting and connectStartTime feed a two-minute timeout that tick checks.
 */
package unnamed;

import client.AppMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class QqLoginPage extends Screen
{
    private TextLabel menuButton;
    private TextLabel loginButton;
    private TextLabel exitButton;
    /**
     * Static and shared by every instance: the HintScreen shown while connecting fires this same
     * object, and dispatchEvent matches it by identity to return to the login page.
     */
    public static TextLabel cancelButton = new TextLabel("\u53D6\u6D88");
    /**
     * Marker handed to the exit confirmation box; dispatchEvent quits the app when the box reports
     * it back.
     */
    private Object quitTag;
    private ComboBox qqNumberField;
    private MultiTapTextBox passwordField;
    private OptionPanel loginOptions;
    private TextLabel rememberPwdBox;
    private TextLabel autoLoginBox;
    private TextLabel muteBox;
    private TextLabel loginCommand;
    private TextLabel clearQqCommand;
    private TextLabel applyQqCommand;
    /**
     * Record store name for the saved-account list, written whole by saveAccounts and read by
     * loadAccounts.
     */
    private static String QQ_STORE_KEY = "QQRMS_UinPwd";
    /**
     * Account number of the last successful login in this process; handleLoginResult requests the
     * hall id only when a login differs from it.
     */
    private static int lastAccountId;
    /**
     * Kept in order of last save, oldest at index 0; saveAccount moves an account to the end, so
     * the last element is the newest, which loadAccounts applies and buildAccountNames lists
     * first.
     */
    private static Vector savedAccounts = new Vector();
    private TextLabel retryButton;
    private TextLabel yesButton;
    private TextLabel noButton;
    private BackgroundPanel background;
    /**
     * Menu order captured the first time the menu opens; until then indexOfMenuItem returns -1 to
     * Stats.
     */
    private Widget[] accountMenuItems;
    /**
     * Set only together with connecting by setConnecting; tick measures the timeout from it while
     * connecting is true.
     */
    private static long connectStartTime;
    private static boolean connecting;
    /**
     * Counts ticks across all instances; on reaching 2 tick tries automatic login once, and while
     * it stays at 2 that check no longer runs.
     */
    public static int pollCount;
    /**
     * Images the user may still be shown before the login is abandoned; showCaptcha decrements it
     * per image and restores 6 when it gives up.
     */
    private byte captchaTriesLeft;
    /**
     * Server hint from the last rejected code, shown on the next image; captchaError below marks
     * that such a line is due.
     */
    private String captchaErrorText;
    private Image captchaImage;
    private boolean captchaError;

    public QqLoginPage()
    {
        menuButton = new TextLabel("\u83DC\u5355");
        loginButton = new TextLabel("\u767B\u5F55");
        exitButton = new TextLabel("\u9000\u51FA");
        quitTag = new Object();
        qqNumberField = new ComboBox("", TextField.NUMERIC, 10);
        passwordField = new MultiTapTextBox("", TextField.PASSWORD, 16);
        loginOptions = new OptionPanel();
        rememberPwdBox = new TextLabel("\u8BB0\u4F4F\u5BC6\u7801");
        autoLoginBox = new TextLabel("\u81EA\u52A8\u767B\u5F55");
        muteBox = new TextLabel("\u7CFB\u7EDF\u9759\u97F3");
        loginCommand = new TextLabel("\u767B\u5F55");
        clearQqCommand = new TextLabel("\u6E05\u9664\u6B64QQ\u53F7");
        applyQqCommand = new TextLabel("\u7533\u8BF7QQ\u53F7");
        retryButton = new TextLabel("\u91CD\u8BD5");
        yesButton = new TextLabel("\u662F");
        noButton = new TextLabel("\u5426");
        accountMenuItems = null;
        captchaTriesLeft = 6;
        captchaErrorText = "";
        captchaImage = null;
        captchaError = false;
        built = true;
        setSoftKeys(menuButton, loginButton);
        loginButton.textColor = 10710874;
        // Image 0 is the title bar, 1 the background, and 2 is shared by the number and password
        // row icons, with the password icon switched to frame 1.
        Image images[] = SafeBrowserView.loadImages(new int[] { 9, 0, 1 }, "/local.pak");
        ImageWidget titleImage = new ImageWidget(images[0]);
        setTitleBar(titleImage);
        background = new BackgroundPanel(images[1]);
        // Background fills exactly the space between the title bar and the soft-key bar.
        background.setSize(width, (height - titleImage.getHeight()) - getSoftKeyHeight());
        background.setPosition(0, titleImage.getHeight());
        addChild(background);
        ImageWidget qqNumberIcon = new ImageWidget();
        qqNumberIcon.setImage(images[2], 2);
        qqNumberIcon.enabled = false;
        // Centres icon and field together in 19/20 of the width: width 240 gives 228; with icon 20
        // and field 120 wide, x = (228 - 140) / 2 = 44, and the field then starts at 44 + 20 + 6 =
        // 70.
        qqNumberIcon.setPosition(((width * 19) / 20 - qqNumberIcon.getWidth() - qqNumberField.getWidth()) / 2, titleImage.getHeight() + 26);
        addChild(qqNumberIcon);
        // Field is centred vertically on its icon; the password row below repeats this.
        qqNumberField.setPosition(qqNumberIcon.getX() + qqNumberIcon.getWidth() + 6, qqNumberIcon.getY() + (qqNumberIcon.getHeight() - qqNumberField.getHeight()) / 2);
        qqNumberField.backgroundColor = 14076869;
        qqNumberField.borderColor = 12823970;
        qqNumberField.focusBackgroundColor = 0xffffff;
        qqNumberField.focusBorderColor = 15909376;
        qqNumberField.arrowColor = 12029045;
        qqNumberField.arrowBorderColor = 12029045;
        qqNumberField.arrowShadowColor = 6312778;
        qqNumberField.updateLayout();
        // Both action and change events of the field reach dispatchEvent; those not matched
        // earlier land in the source == qqNumberField branch and clear the password.
        qqNumberField.actionListener = this;
        addChild(qqNumberField);
        qqNumberField.changeListener = this;
        ImageWidget passwordIcon = new ImageWidget();
        passwordIcon.setImage(images[2], 2);
        passwordIcon.setFrame(1);
        passwordIcon.enabled = false;
        // Password icon's right edge lines up with the number icon's right edge, 5 pixels under
        // the number field.
        passwordIcon.setPosition((qqNumberIcon.getX() + qqNumberIcon.getWidth()) - passwordIcon.getWidth(), qqNumberField.getY() + qqNumberField.getHeight() + 5);
        addChild(passwordIcon);
        passwordField.setPosition(qqNumberField.getX(), passwordIcon.getY() + (passwordIcon.getHeight() - passwordField.getHeight()) / 2);
        passwordField.backgroundColor = 14076869;
        passwordField.borderColor = 12823970;
        passwordField.focusBackgroundColor = 0xffffff;
        passwordField.focusBorderColor = 15909376;
        addChild(passwordField);
        rememberPwdBox.checkBoxColor = 3085072;
        rememberPwdBox.textColor = 3085072;
        autoLoginBox.checkBoxColor = 3085072;
        autoLoginBox.textColor = 3085072;
        muteBox.checkBoxColor = 3085072;
        muteBox.textColor = 3085072;
        loginOptions.setPadding(0, 0);
        loginOptions.setItems(2, new Widget[] {
            rememberPwdBox, autoLoginBox, muteBox
        });
        // Initial states in item order: remember password on, auto-login from settings, mute only
        // when music and sound volume are both 0.
        boolean flags[] = {
            true, SettingsScreen.autoLogin, SoundPlayer.getMusicVolume() == 0 && SoundPlayer.getSoundVolume() == 0
        };
        // Copies only as many flags as both arrays hold, so a shorter checked array is never
        // overrun.
        System.arraycopy(flags, 0, loginOptions.checked, 0, Math.min(flags.length, loginOptions.checked.length));
        loginOptions.setPosition(qqNumberField.getX() - 4, passwordField.getY() + passwordField.getHeight() + 10);
        loginOptions.setSize(rememberPwdBox.getX() + rememberPwdBox.getWidth() + 2 * loginOptions.paddingX + 6, loginOptions.contentHeight + 2 * loginOptions.paddingY);
        // When the panel would run under the soft-key bar it is relaid in two columns to shorten
        // it.
        if(loginOptions.getY() + loginOptions.getHeight() > getHeight() - getSoftKeyHeight())
            loginOptions.setColumns(2);
        loginOptions.highlightColor = 16636067;
        loginOptions.listener = this;
        addChild(loginOptions);
        // May override the remember and auto-login states just set, from the newest saved account.
        refreshAccountList();
        built = true;
    }

    /**
     * Rebuilds the combo choices as saved numbers newest first plus a fixed prompt item last. With
     * saved accounts it shows and fills the newest; with none it empties both fields, checks
     * remember and enables auto-login. Any exception leaves the list as far as it got.
     */
    private void refreshAccountList()
    {
        try
        {
            String items[] = buildAccountNames();
            int count = items != null ? items.length : 0;
            // One extra slot for the prompt item, so allItems[0] always exists; with no accounts
            // the field briefly shows the prompt before clearInputFields empties it.
            String allItems[] = new String[count + 1];
            if(count > 0)
                System.arraycopy(items, 0, allItems, 0, count);
            allItems[count] = "\u8F93\u5165\u53F7\u7801";
            qqNumberField.choices.setTextItems(0, allItems);
            qqNumberField.setText(allItems[0]);
            qqNumberField.itemListener = this;
            if(count > 0)
            {
                fillSavedAccount(IndexMapper.parseInt(allItems[0]));
                return;
            } else
            {
                clearInputFields();
                loginOptions.setChecked(0, true);
                loginOptions.items[1].enabled = true;
                return;
            }
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    /**
     * Returns false and leaves the form alone when no saved account matches. Otherwise the account
     * becomes AppController.account, and the form shows the placeholder "******" instead of a
     * password when a digest is remembered; the login branch recognises that placeholder and
     * reuses the digest.
     */
    private boolean fillSavedAccount(int accountKey)
    {
        Account account = findAccount(accountKey);
        if(account != null)
        {
            applyAccount(account);
            // Auto-login needs a stored digest, so its checkbox is cleared of remember and
            // disabled unless both flags hold.
            if(!account.rememberPassword || !account.hasPassword)
            {
                loginOptions.setChecked(0, false);
                loginOptions.items[1].enabled = false;
            } else
            {
                loginOptions.setChecked(0, true);
                loginOptions.items[1].enabled = true;
            }
            loginOptions.setChecked(1, SettingsScreen.autoLogin);
            if(account.rememberPassword && account.hasPassword)
                passwordField.setText("******");
            else
                passwordField.setText("");
            return true;
        } else
        {
            return false;
        }
    }

    private void clearInputFields()
    {
        qqNumberField.setText("");
        passwordField.setText("");
    }

    public final void activate()
    {
        // Each showing of the page closes the channel, clears the session flags and stops the
        // timeout, so the page always starts disconnected.
        super.activate();
        AppController.getInstance().closeChannel();
        // A logout ends with its channel closed here, so later connections report their errors.
        SessionState.loggingOut = false;
        SessionState.loggedIn = false;
        setConnecting(false);
    }

    /**
     * Identity search in the cached menu order; -1 when the menu was never opened or the widget
     * isn't there.
     */
    private int indexOfMenuItem(Widget widget)
    {
        int n = accountMenuItems != null ? accountMenuItems.length : 0;
        for(int i = 0; i < n; i++)
            if(accountMenuItems[i] == widget)
                return i;

        return -1;
    }

    /**
     * The superclass sees each event first; the rest are matched by identity in a fixed order, and
     * any unmatched TextLabel is treated as a combo choice. Returns true when handled.
     */
    public final boolean dispatchEvent(Object event, Widget source)
    {
        if(super.dispatchEvent(event, source))
            return true;
        if(event == menuButton)
        {
            ListMenu menu = new ListMenu(null, this);
            menu.setItems(new Widget[] {
                loginCommand, clearQqCommand, applyQqCommand, exitButton
            });
            // Captured once, in the same order as the menu, so Stats gets stable positions.
            if(accountMenuItems == null)
                accountMenuItems =  (new Widget[] {
                    loginCommand, clearQqCommand, applyQqCommand, exitButton
                });
            String qq = qqNumberField.text;
            // Clearing is offered only when the field holds some text.
            if(qq != null && qq.length() != 0)
                menu.setItemEnabled(clearQqCommand, true);
            else
                menu.setItemEnabled(clearQqCommand, false);
            menu.setPosition(0, getHeight() - getSoftKeyHeight() - menu.getHeight());
            menu.show();
            return true;
        }
        if(event == loginButton || event == loginCommand)
        {
            System.gc();
            if(event == loginCommand)
                Stats.countKeyed(100, indexOfMenuItem(loginCommand), -1);
            String qqText = qqNumberField.text;
            int accountId;
            // Needs at least 4 characters, all digits, and a value of at least 10000: "9999"
            // passes the first two tests but fails the last, "123" fails on length. accountId is
            // assigned only once the earlier tests pass.
            if(qqText == null || qqText.length() < 4 || !IndexMapper.isNumber(qqText) || (accountId = IndexMapper.parseInt(qqText)) < 10000)
            {
                setFocusedItem(qqNumberField);
                MessageBox.showMessage("QQ\u53F7\u4E0D\u5408\u6CD5,\u8BF7\u8F93\u5165\u6B63\u786E\u7684QQ\u53F7!");
                return true;
            }
            String passwordText = passwordField.text;
            if(passwordText == null || passwordText.length() == 0)
            {
                setFocusedItem(passwordField);
                MessageBox.showMessage("QQ\u5BC6\u7801\u9519\u8BEF,\u8BF7\u8F93\u5165\u6B63\u786E\u7684\u5BC6\u7801!");
                return true;
            }
            // The hint screen carries the shared cancelButton; setConnecting(true) then starts the
            // two-minute timeout in tick.
            HintScreen hintScreen = new HintScreen(header, "QQ\u53F7" + accountId, "\u6B63\u5728\u8FDE\u63A5\u670D\u52A1\u5668", cancelButton, background);
            hintScreen.setOwner(this);
            hintScreen.setTarget(this);
            hintScreen.setParent(this);
            AppController.showScreen(hintScreen);
            setConnecting(true);
            // Taken from the checkbox at login time; handleLoginResult persists it with
            // SettingsScreen.save on success.
            SettingsScreen.autoLogin = loginOptions.isChecked(1);
            qqNumberField.setText(IndexMapper.format(accountId));
            byte md5Pwd[] = null;
            // Text equal to "******" is the placeholder from fillSavedAccount; the stored digest
            // is used only if the saved account for this number still remembers one. Otherwise,
            // including a typed "******" with no stored digest, the text itself is hashed.
            if(passwordText.length() == "******".length() && passwordText.startsWith("******"))
            {
                Account existing = findAccount(accountId);
                if(existing != null && existing.rememberPassword && existing.hasPassword)
                    md5Pwd = existing.passwordDigest;
            }
            if(md5Pwd == null || md5Pwd.length == 0)
                md5Pwd = Md5.digestString(passwordText);
            boolean rememberPwd = loginOptions.isChecked(0);
            // Reset the current account before filling in the one being logged in
            Account current = AppController.account;
            current.uin = 0;
            current.rememberPassword = false;
            current.hasPassword = false;
            current.passwordDigest = null;
            current.iconIndex = 0;
            current.name = "";
            current.lastZoneId = 0;
            current.visible = true;
            current.active = true;
            // Profile fields come from the saved entry when there is one; uin, digest and the
            // remember flag then come from this login.
            Account saved = findAccount(accountId);
            if(saved != null)
            {
                AppController.account.name = saved.name;
                AppController.account.iconIndex = saved.iconIndex;
                AppController.account.visible = saved.visible;
                AppController.account.lastZoneId = saved.lastZoneId;
                AppController.account.active = saved.active;
            }
            AppController.account.uin = accountId;
            AppController.account.passwordDigest = md5Pwd;
            AppController.account.rememberPassword = rememberPwd;
            // Type 0 is a plain login; tick's timeout or a reply ends the connecting state.
            sendLoginRequest(accountId, md5Pwd, (short)0);
            return true;
        }
        if(event == exitButton)
        {
            Stats.countKeyed(100, indexOfMenuItem(exitButton), -1);
            // Confirmation box reports quitTag back when accepted, which the next branch turns
            // into quitting.
            MessageBox msg = new MessageBox(this, quitTag);
            msg.setText("\u662F\u5426\u9000\u51FA\u6E38\u620F\uff1F");
            msg.show();
            return true;
        }
        if(event == quitTag)
        {
            ((AppMIDlet) AppController.getInstance().getMidlet()).quitApp();
            return true;
        }
        // Removal later targets AppController.account.uin, so a saved entry matching the typed
        // number is applied first. If the number already is the current account nothing needs
        // applying; a number with no saved entry just empties the fields without asking; empty or
        // non-numeric text does nothing.
        if(event == clearQqCommand)
        {
            Stats.countKeyed(100, indexOfMenuItem(clearQqCommand), -1);
            int accountId = -1;
            String qqText = qqNumberField.text;
            if(qqText != null && qqText.length() > 0 && IndexMapper.isNumber(qqText))
                accountId = IndexMapper.parseInt(qqText);
            if(accountId >= 0)
            {
                boolean found = true;
                if(accountId == AppController.account.uin)
                {
                    found = true;
                } else
                {
                    Account existing = findAccount(accountId);
                    if(existing != null)
                    {
                        applyAccount(existing);
                        found = true;
                    } else
                    {
                        found = false;
                    }
                }
                if(found)
                {
                    MessageBox msg = new MessageBox(this, yesButton);
                    msg.setText((new StringBuffer()).append("\u662F\u5426\u6E05\u9664").append(accountId).append("\u53CA\u5176\u5173\u8054\u7684\u5BC6\u7801\u4FE1\u606F\uff1F").toString());
                    msg.setSoftKeys(yesButton, noButton);
                    msg.show();
                } else
                {
                    clearInputFields();
                }
            }
            return true;
        }
        if(event == cancelButton)
        {
            // Returns from the connecting hint screen to this page.
            AppController.showScreen(this);
            return true;
        }
        if(event == yesButton)
        {
            // Removes whichever account is current and rebuilds the list, which fills the form
            // from the newest remaining account or empties it.
            removeAccount(AppController.account.uin);
            refreshAccountList();
            return true;
        }
        if(event == applyQqCommand)
        {
            Stats.countKeyed(100, indexOfMenuItem(applyQqCommand), -1);
            String url = "http://signup.example/g/s?aid=register";
            AppController.openPage(url);
            return true;
        }
        if(event == rememberPwdBox)
        {
            // Auto-login is selectable only while remember password is checked.
            if(loginOptions.isChecked(0))
                loginOptions.items[1].enabled = true;
            else
                loginOptions.items[1].enabled = false;
            return true;
        }
        if(event == autoLoginBox)
        {
            // Auto-login and mute toggles are saved to settings at once, unlike the remember flag,
            // which is stored with the account on a successful login.
            SettingsScreen.autoLogin = loginOptions.isChecked(1);
            SettingsScreen.save();
            return true;
        }
        if(event == muteBox)
        {
            boolean muted = loginOptions.isChecked(2);
            // Mute sets volume to 0; unmuting restores SoundPlayer.defaultVolume, not the previous
            // level.
            SoundPlayer.setVolume(muted ? (byte)0 : SoundPlayer.defaultVolume);
            SettingsScreen.save();
            return true;
        }
        if(event == retryButton)
        {
            // Retry from the timeout box repeats the whole login path, including input checks.
            dispatchEvent(loginCommand, this);
            return true;
        }
        // Any other event from the number field means its contents changed, so the password,
        // including a placeholder, is cleared.
        if(source == qqNumberField)
        {
            passwordField.setText("");
            return true;
        }
        if(event instanceof TextLabel)
        {
            String s = ((TextLabel)event).getText();
            // The prompt item is matched by prefix; picking it empties both fields and opens the
            // number editor, while a numeric item loads that saved account.
            boolean isInput = s.startsWith("\u8F93\u5165\u53F7\u7801");
            if(isInput)
            {
                clearInputFields();
                qqNumberField.openEditor();
                return true;
            }
            if(IndexMapper.isNumber(s))
                return fillSavedAccount(IndexMapper.parseInt(s));
        }
        return false;
    }

    /**
     * Records uin and type, resets the session id to -1 and the handshake flag, and opens the
     * channel before building packet (100, 10). md5Pwd passes through Md5.digestBytes before it is
     * written, followed by fixed values, SessionState.loginFlags and the login type.
     */
    public static void sendLoginRequest(int qqUin, byte md5Pwd[], short loginType)
    {
        AppController.account.uin = qqUin;
        SessionState.loginType = loginType;
        ServerConnection.setSessionId((short)-1);
        SessionState.handshakeDone = false;
        AppController.getInstance().initChannel();
        DataWriter out = ServerConnection.createPacket((short)100, (short)10);
        out.writeBytes(Md5.digestBytes(md5Pwd));
        out.writeInt(0x7a121);
        out.writeByte(8);
        out.writeInt(SessionState.loginFlags);
        out.writeInt(0x7a121);
        out.writeByte(SessionState.loginType);
        // A rejoin (type 2) appends the table location from GameTableScreen plus constant bytes, 9
        // bytes in all; any other type pads with 17 zero shorts, 34 bytes.
        if(loginType == 2)
        {
            out.writeByte(8);
            out.writeByte(GameTableScreen.roomId);
            out.writeByte(GameTableScreen.sceneId);
            out.writeByte(GameTableScreen.tableLevel);
            out.writeByte(GameTableScreen.seatOffset);
            out.writeByte(GameTableScreen.mySeatIndex);
            out.writeByte(4);
            out.writeByte(1);
            out.writeByte(1);
        } else
        {
            for(int i = 17; i > 0; i--)
                out.writeShort(0);

        }
        byte data[] = out.toSizedBytes();
        AppController.getInstance().sendBytes(data);
    }

    public final boolean handleCommand(int type, Object data)
    {
        switch(type)
        {
        // Command 415 carries verification replies; every other command goes to the superclass.
        case 415:
            PacketReader body = (PacketReader)data;
            boolean codeRejected = false;
            short errorCode = 0;
            String hint = null;
            byte imgData[] = null;
            short codeLength = 0;
            // Sub-command 12 layout: session id, error code, code length, 2 skipped bytes,
            // parameter count, image length, image. Image bytes are read only when the count is 1
            // and the length lies in 21..4095; otherwise imgData stays null and showCaptcha
            // reports an image error. An IOException keeps the values read so far.
            if(body.subCommand == 12)
            {
                try
                {
                    ServerConnection.setSessionId(body.readShort());
                    errorCode = body.readShort();
                    codeLength = body.readShort();
                    body.skip(2L);
                    short parmLen = body.readShort();
                    short imgLen = body.readShort();
                    if(parmLen == 1 && imgLen > 20 && imgLen < 4096)
                    {
                        imgData = new byte[imgLen];
                        for(int i = 0; i < imgLen; i++)
                            imgData[i] = body.readByte();
                    }
                }
                catch(IOException _ex) { }
            } else
            if(body.subCommand == 11)
            {
                // Sub-command 11 means the entered code was rejected; it brings an error code and
                // an optional length-prefixed hint.
                codeRejected = true;
                try
                {
                    errorCode = body.readShort();
                    short hintLen = body.readShort();
                    if(hintLen > 0)
                        hint = PacketUtil.readString(body, hintLen);
                }
                catch(IOException _ex) { }
            }
            // Any 415 reply stops the connect timeout, since the user is now waiting on input, not
            // the server.
            setConnecting(false);
            // showCaptcha reads captchaError before it is cleared, so a rejection's error line
            // appears on exactly one following image. A rejection stores the hint, sends a type-1
            // captcha command with no data and sets the flag. Sub-commands other than 11 and 12
            // follow the first path with no image.
            if(!codeRejected)
            {
                showCaptcha(errorCode, codeLength, imgData);
                captchaError = false;
            } else
            {
                captchaErrorText = hint;
                CaptchaScreen.sendCaptchaCommand((short)1, null);
                captchaError = true;
            }
            return true;
        }
        return super.handleCommand(type, data);
    }

    public static void setConnecting(boolean flag)
    {
        // The time is stamped on both set and clear; tick only compares it while connecting is
        // true.
        connectStartTime = System.currentTimeMillis();
        connecting = flag;
    }

    public final void tick()
    {
        super.tick();
        // Short-circuit: once pollCount is 2 it is not incremented again, so this fires only on
        // the second tick. It also needs saved accounts, no pending update, the auto-login
        // setting, and a current account with a remembered digest, which loadAccounts applies from
        // the newest record.
        if(pollCount < 2 && ++pollCount == 2 && savedAccounts.size() != 0 && !CommandHandler.checkPendingUpdate())
        {
            Account current = AppController.account;
            if(SettingsScreen.autoLogin && current.rememberPassword && current.hasPassword)
                dispatchEvent(loginCommand, this);
        }
        // More than 120000 ms, two minutes, since setConnecting(true): the page comes back with a
        // retry box whose retry key reruns the login.
        if(connecting && System.currentTimeMillis() - connectStartTime > 120000L)
        {
            setConnecting(false);
            AppController.showScreen(this);
            String hint = "\u8FDE\u63A5\u8D85\u65F6,\u8BF7\u91CD\u8BD5!";
            MessageBox msg = new MessageBox(this, retryButton);
            msg.setSoftKeys(retryButton, msg.closeButton);
            msg.setText(hint);
            msg.show();
        }
    }

    /**
     * Parses the login reply and hands every field to handleLoginResult; a read error prints the
     * stack trace and drops the reply, leaving the timeout to fire.
     */
    public static void onLoginReply(Object data)
    {
        PacketReader reader = (PacketReader)data;
        String serverNames[] = null;
        short serverPorts[] = null;
        int serverIds[] = null;
        SeatedPlayer players[] = null;
        String zoneName = null;
        String tableName = null;
        try
        {
            short status = reader.readShort();
            // Server list only on status 0: a count, then per server a length-prefixed name, a
            // short port and an int id. A count of 0 or less leaves the arrays null.
            if(status == 0)
            {
                ServerConnection.setSessionId(reader.readShort());
                int serverCount = reader.readShort();
                if(serverCount > 0)
                {
                    serverNames = new String[serverCount];
                    serverPorts = new short[serverCount];
                    serverIds = new int[serverCount];
                    for(int n = 0; n < serverCount; n++)
                    {
                        serverNames[n] = PacketUtil.readString(reader, reader.readShort());
                        serverPorts[n] = reader.readShort();
                        serverIds[n] = reader.readInt();
                    }

                }
            }
            // Read in every reply, in this order: room, scene, seat offset, table level, seat
            // index, one skipped short, then the login type.
            short roomId = reader.readShort();
            short sceneId = reader.readShort();
            short seatOffset = reader.readShort();
            short tableLevel = reader.readShort();
            short seatIndex = reader.readShort();
            reader.readShort();
            short loginType = reader.readShort();
            short matchStatus;
            short rejoinStatus;
            // Quick match (type 1): after a skipped short comes the match status; only on 0 are
            // the table location, seated players and length-prefixed zone and table names read
            // again.
            if(loginType == 1)
            {
                reader.readShort();
                matchStatus = reader.readShort();
                if(matchStatus == 0)
                {
                    roomId = reader.readShort();
                    sceneId = reader.readShort();
                    seatOffset = reader.readShort();
                    tableLevel = reader.readShort();
                    seatIndex = reader.readShort();
                    int count = reader.readShort();
                    if(count > 0)
                    {
                        players = new SeatedPlayer[count];
                        for(int n = 0; n < count; n++)
                            players[n] = PacketUtil.readPlayer(reader);

                    }
                    zoneName = PacketUtil.readString(reader, reader.readShort());
                    tableName = PacketUtil.readString(reader, reader.readShort());
                }
                handleLoginResult(status, serverNames, serverPorts, serverIds, loginType, matchStatus, roomId, sceneId, seatOffset, tableLevel, seatIndex, players, zoneName, tableName);
            } else
            if(loginType == 2)
            {
                // Rejoin (type 2): same as a quick match, but two shorts are skipped instead of
                // names and GameTableScreen's own zone and table names are passed on.
                reader.readShort();
                rejoinStatus = reader.readShort();
                if(rejoinStatus == 0)
                {
                    roomId = reader.readShort();
                    sceneId = reader.readShort();
                    seatOffset = reader.readShort();
                    tableLevel = reader.readShort();
                    seatIndex = reader.readShort();
                    int count = reader.readShort();
                    if(count > 0)
                    {
                        players = new SeatedPlayer[count];
                        for(int n = 0; n < count; n++)
                            players[n] = PacketUtil.readPlayer(reader);

                    }
                    reader.readShort();
                    reader.readShort();
                }
                handleLoginResult(status, serverNames, serverPorts, serverIds, loginType, rejoinStatus, roomId, sceneId, seatOffset, tableLevel, seatIndex, players, GameTableScreen.zoneName, GameTableScreen.tableName);
            } else
            {
                // Any other type passes join status -1 and no players or names.
                handleLoginResult(status, serverNames, serverPorts, serverIds, loginType, (short)-1, roomId, sceneId, seatOffset, tableLevel, seatIndex, null, null, null);
            }
        }
        catch(IOException _ex)
        {
            _ex.printStackTrace();
            return;
        }
    }

    private static void handleLoginResult(short status, String servers[], short ports[], int serverIds[], short loginType, short joinStatus, short roomId, short sceneId, short seatOffset, short tableLevel, short seatIndex, SeatedPlayer players[], String zoneName, String tableName)
    {
        // Always stops the timeout and resets session state first. A nonzero status picks a
        // message by code, falling back to a generic network message, returns to the login page
        // and shows it.
        setConnecting(false);
        SessionState.resetState();
        if(status != 0)
        {
            String msg = "\u7F51\u7EDC\u5F02\u5E38\u65E0\u6CD5\u767B\u5F55";
            if(status == 82)
                msg = "\u60A8\u7684\u8F6F\u4EF6\u7248\u672C\u6709\u70B9\u65E7,\u8BF7\u53CA\u65F6\u66F4\u65B0!";
            else
            if(status == 83)
                msg = "\u60A8\u7684\u8F6F\u4EF6\u7248\u672C\u592A\u65E7,\u65E0\u6CD5\u767B\u5F55,\u8BF7\u4E0B\u8F7D\u6700\u65B0\u7248\u672C!";
            else
            if(status == 81)
                msg = "\u6E38\u620F\u6682\u65F6\u4E0D\u652F\u6301\u60A8\u7684\u624B\u673A, \u8BF7\u7559\u610F\u6211\u4EEC\u7684\u65B0\u7248\u672C\u53D1\u5E03!";
            else
            if(status == 4)
                msg = "QQ\u5BC6\u7801\u9519\u8BEF,\u8BF7\u68C0\u67E5\u5BC6\u7801\u4E0EQQ\u53F7\u662F\u5426\u8F93\u5165\u6B63\u786E!";
            else
            if(status == 95)
            {
                msg = "QQ\u5BC6\u7801\u9519\u8BEF,\u8BF7\u68C0\u67E5\u5BC6\u7801\u4E0EQQ\u53F7\u662F\u5426\u8F93\u5165\u6B63\u786E!";
                // Code 95 also clears and focuses the password, but only when the active screen is
                // itself a login page.
                Widget currentLayer = AppController.getActiveScreen();
                if(currentLayer instanceof QqLoginPage)
                {
                    QqLoginPage loginLayer = (QqLoginPage)currentLayer;
                    loginLayer.passwordField.setText("");
                    loginLayer.setFocusedItem(loginLayer.passwordField);
                }
            } else
            if(status == 101)
                msg = "\u8BE5\u7528\u6237\u6B63\u5728\u6E38\u620F,\u60A8\u73B0\u5728\u65E0\u6CD5\u767B\u5F55!";
            else
            if(status == 96)
                msg = "\u60A8\u7684QQ\u53F7\u7801\u6CA1\u6709\u6743\u9650\u4F7F\u7528\u624B\u673A\u6E38\u620F\u4E1A\u52A1,\u8BF7\u5C3D\u5FEB\u5F00\u901A!";
            else
            if(status == 102)
                msg = "\u670D\u52A1\u5668\u62D2\u7EDD\u8BE5\u7C7B\u7528\u6237\u8BBF\u95EE,\u8BF7\u54A8\u8BE2\u5BA2\u670D\u67E5\u8BE2\u5177\u4F53\u4E8B\u9879!";
            else
            if(status == 99)
                msg = "\u670D\u52A1\u5668\u62D2\u7EDD\u8BE5\u7C7B\u7528\u6237\u8BBF\u95EE,\u8BF7\u54A8\u8BE2\u5BA2\u670D\u67E5\u8BE2\u5177\u4F53\u4E8B\u9879!";
            // The page is shown before the message box so the message appears over it.
            openLoginPage();
            MessageBox.showMessage(msg);
            return;
        }
        SessionState.loggedIn = true;
        // Saving moves this account to the end of savedAccounts, making it the newest, along with
        // its current profile fields.
        saveAccount(AppController.account.uin, AppController.account.rememberPassword, AppController.account.passwordDigest, AppController.account.iconIndex, AppController.account.name, AppController.account.visible, AppController.account.lastZoneId, AppController.account.active);
        // Stamped only on the first successful login of the process.
        if(Stats.sessionStart == 0L)
            Stats.sessionStart = System.currentTimeMillis();
        MainMenuScreen.setZones(servers, serverIds, ports);
        SettingsScreen.save();
        // Hall id is requested for plain logins, quick matches and successful rejoins, and only
        // when the account changed since the last such login here.
        if(joinStatus == 0 || loginType != 2)
        {
            if(lastAccountId != AppController.account.uin)
                CommandHandler.requestHallId(AppController.account.passwordDigest, "", "");
            lastAccountId = AppController.account.uin;
        }
        // Bit 0 of loginFlags enables reconnecting to a table.
        boolean reconnectEnabled = (SessionState.loginFlags & 1) == 1;
        // A successful quick match goes to onEnterResult; a successful rejoin goes to onJoinResult
        // only with bit 0 set. Type 2, status 0 and loginFlags 0 instead fall through to the main
        // menu.
        if(joinStatus == 0 && (reconnectEnabled && loginType == 2 || loginType == 1))
        {
            if(loginType == 1)
            {
                CommandHandler.onEnterResult(joinStatus, roomId, sceneId, seatOffset, tableLevel, seatIndex, players, zoneName, tableName);
                return;
            }
            CommandHandler.onJoinResult(true, roomId, sceneId, seatOffset, tableLevel, seatIndex, players, zoneName, tableName);
            return;
        }
        // A failed quick match lands on the main menu with a message, a failed rejoin on the login
        // page. Type 0 always has join status -1 and never gets here.
        if(joinStatus != 0 && (loginType == 1 || loginType == 2))
        {
            String msg;
            if(loginType == 1)
            {
                AppController.showScreen(new MainMenuScreen(false));
                msg = "\u901F\u914D\u5931\u8D25! ";
            } else
            {
                openLoginPage();
                msg = "\u65AD\u7EBF\u91CD\u73A9\u5931\u8D25!";
            }
            MessageBox.showMessage(msg);
            return;
        }
        // Opens the main menu at its first item; for a plain login with bit 0 set and all five
        // location values non-negative, the menu offers to rejoin that table. A room of -1, for
        // example, gives no prompt.
        MainMenuScreen.selectedIndex = 0;
        AppController.showScreen(new MainMenuScreen(false));
        Widget currentLayer;
        if(loginType == 0 && reconnectEnabled && CommandHandler.allNonNegative(roomId, sceneId, seatOffset, tableLevel, seatIndex) && (currentLayer = AppController.getActiveScreen()) instanceof MainMenuScreen)
            ((MainMenuScreen)currentLayer).promptRejoin(roomId, sceneId, seatOffset, tableLevel, seatIndex);
    }

    /**
     * Reuses the login page that AppController.findLoginPage finds from the active screen,
     * clearing loggedIn; otherwise a new page is built, whose constructor refills the account
     * list.
     */
    public static void openLoginPage()
    {
        Widget currentLayer = AppController.getActiveScreen();
        QqLoginPage loginLayer = AppController.findLoginPage(currentLayer);
        if(loginLayer != null)
        {
            SessionState.loggedIn = false;
            AppController.showScreen(loginLayer);
        } else
        {
            AppController.showScreen(new QqLoginPage());
        }
    }

    public static void saveIconAndName(int iconIndex, String nickname)
    {
        // Updates the current account and persists all of it, which also moves it to the newest
        // slot.
        AppController.account.iconIndex = iconIndex;
        AppController.account.name = nickname;
        saveAccount(AppController.account.uin, AppController.account.rememberPassword, AppController.account.passwordDigest, AppController.account.iconIndex, AppController.account.name, AppController.account.visible, AppController.account.lastZoneId, AppController.account.active);
    }

    public static void saveLastZone(boolean visible, short zoneId)
    {
        // As saveIconAndName, for visibility and last zone.
        AppController.account.visible = visible;
        AppController.account.lastZoneId = zoneId;
        saveAccount(AppController.account.uin, AppController.account.rememberPassword, AppController.account.passwordDigest, AppController.account.iconIndex, AppController.account.name, AppController.account.visible, AppController.account.lastZoneId, AppController.account.active);
    }

    /**
     * Gives up when the bytes are null, 20 or fewer, or fail to decode, or when no tries remain:
     * back to the page, a message (image error or too many wrong codes) and a full reset. Tries
     * start at 6, so six images can be shown; a seventh reply gives the failure message.
     */
    private void showCaptcha(short verifyMode, short codeLength, byte imgData[])
    {
        captchaImage = null;
        if(imgData != null && imgData.length > 20)
        {
            try
            {
                captchaImage = Image.createImage(imgData, 0, imgData.length);
            }
            catch(Exception _ex) { }
        }
        if(captchaImage == null || captchaTriesLeft <= 0)
        {
            AppController.showScreen(this);
            String msg = captchaTriesLeft > 0 ? "\u83B7\u53D6\u767B\u5F55\u9A8C\u8BC1\u7801\u56FE\u7247\u51FA\u9519!" : "\u9A8C\u8BC1\u7801\u8F93\u5165\u6709\u8BEF\uff0c\u767B\u5F55\u5931\u8D25!";
            MessageBox.showMessage(msg);
            captchaErrorText = "";
            captchaImage = null;
            captchaError = false;
            captchaTriesLeft = 6;
            return;
        }
        String errorText = "";
        // Uses the server hint when one came with the rejection, else the built-in wrong-code
        // text.
        if(captchaError)
            errorText = captchaErrorText != null ? captchaErrorText : "\u60A8\u8F93\u5165\u7684\u9A8C\u8BC1\u7801\u6709\u8BEF\uff0c\u8BF7\u91CD\u65B0\u8F93\u5165!";
        captchaTriesLeft--;
        ImageWidget captchaView = new ImageWidget(captchaImage);
        // The reply's error code is passed as the screen's mode, together with the expected code
        // length.
        CaptchaScreen captchaScreen = new CaptchaScreen(header, captchaView, errorText, verifyMode, codeLength, background);
        captchaScreen.setParent(this);
        AppController.showScreen(captchaScreen);
    }

    /**
     * Rewrites the whole list, one record per account in list order: int uin, remember flag,
     * password flag, the digest bytes only when the flag is set, int icon, UTF name, visible flag
     * and short zone. The active flag isn't stored.
     */
    private static void saveAccounts()
    {
        if(savedAccounts == null)
            return;
        int currentSize = savedAccounts.size();
        if(currentSize < 0)
            return;
        byte recordData[][] = new byte[currentSize][];
        for(int i = 0; i < currentSize; i++)
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bos);
                Account account = (Account)savedAccounts.elementAt(i);
                out.writeInt(account.uin);
                out.writeBoolean(account.rememberPassword);
                out.writeBoolean(account.hasPassword);
                if(account.hasPassword)
                    out.write(account.passwordDigest);
                out.writeInt(account.iconIndex);
                out.writeUTF(account.name);
                out.writeBoolean(account.visible);
                out.writeShort(account.lastZoneId);
                recordData[i] = bos.toByteArray();
            }
            catch(Exception _ex) { }

        SafeBrowserView.writeRecords(QQ_STORE_KEY, recordData);
    }

    /**
     * Empties the list, then reads every record back in store order, so list order and newest-last
     * survive a restart. A record that fails to parse is skipped.
     */
    public static void loadAccounts()
    {
        byte recordData[][] = SafeBrowserView.readRecords(QQ_STORE_KEY);
        if(savedAccounts == null)
            savedAccounts = new Vector();
        savedAccounts.removeAllElements();
        if(recordData == null)
            return;
        int recordCount = recordData.length;
        if(recordCount <= 0)
            return;
        for(int i = 0; i < recordCount; i++)
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(recordData[i]);
            DataInputStream in = new DataInputStream(bis);
            try
            {
                byte pwdData[] = null;
                int uin = in.readInt();
                boolean rememberPwd = in.readBoolean();
                boolean hasPwd;
                if(hasPwd = in.readBoolean())
                {
                    // The digest is read as exactly 16 bytes, the size of an MD5 digest, matching
                    // what saveAccounts writes when the password flag is set.
                    pwdData = new byte[16];
                    in.readFully(pwdData, 0, pwdData.length);
                }
                int iconIndex = in.readInt();
                String name = in.readUTF();
                boolean visible = false;
                short lastZoneId = 0;
                // Shorter records that end after the name load with visible false and zone 0.
                if(in.available() > 0)
                {
                    visible = in.readBoolean();
                    lastZoneId = in.readShort();
                }
                Account item = new Account(uin, rememberPwd, pwdData, iconIndex, name, visible, lastZoneId, false);
                // Only the last record, the newest, is applied, and only while no account is set;
                // if that record fails to parse, none is applied.
                if(AppController.account.uin == 0 && i == recordCount - 1)
                    applyAccount(item);
                savedAccounts.addElement(item);
            }
            catch(Exception _ex) { }
        }

    }

    /**
     * Removes the first entry with this number; the store is rewritten only when something was
     * removed.
     */
    private static void removeAccount(int qqUin)
    {
        if(savedAccounts == null)
            return;
        int currentSize = savedAccounts.size();
        if(currentSize <= 0)
            return;
        boolean removed = false;
        for(int i = 0; i < currentSize; i++)
        {
            Account account = (Account)savedAccounts.elementAt(i);
            if(account.uin != qqUin)
                continue;
            savedAccounts.removeElementAt(i);
            removed = true;
            break;
        }

        if(removed)
            saveAccounts();
    }

    /**
     * Replaces or appends, always at the end: saving D to [A, B, C] drops A, giving [B, C, D];
     * saving B gives [A, C, B]. The store is rewritten each time.
     */
    private static void saveAccount(int qqUin, boolean rememberPwd, byte pwdData[], int iconIndex, String nickName, boolean visible, short lastZoneId, boolean active)
    {
        if(savedAccounts == null)
            savedAccounts = new Vector();
        int currentSize = savedAccounts.size();
        Account item = new Account(qqUin, rememberPwd, pwdData, iconIndex, nickName, visible, lastZoneId, active);
        boolean replaced = false;
        for(int i = 0; i < currentSize; i++)
        {
            Account account = (Account)savedAccounts.elementAt(i);
            if(account.uin != qqUin)
                continue;
            savedAccounts.removeElementAt(i);
            replaced = true;
            break;
        }

        // Keep at most three saved accounts, dropping the oldest
        if(!replaced && savedAccounts.size() == 3)
            savedAccounts.removeElementAt(0);
        savedAccounts.addElement(item);
        saveAccounts();
    }

    /**
     * First entry with this number, or null when the list is empty or has no match.
     */
    private static Account findAccount(int qqUin)
    {
        if(savedAccounts == null)
            return null;
        int currentSize = savedAccounts.size();
        if(currentSize <= 0)
            return null;
        Account result = null;
        for(int i = 0; i < currentSize; i++)
        {
            Account account = (Account)savedAccounts.elementAt(i);
            if(account.uin != qqUin)
                continue;
            result = account;
            break;
        }

        return result;
    }

    /**
     * Reverses the list so the newest comes first: [A, B, C] gives ["C", "B", "A"]. Returns null
     * when the list is empty.
     */
    private static String[] buildAccountNames()
    {
        try
        {
            if(savedAccounts == null)
                return null;
            int currentSize = savedAccounts.size();
            if(currentSize <= 0)
                return null;
            String names[] = new String[currentSize];
            for(int i = 0; i < currentSize; i++)
            {
                Account account = (Account)savedAccounts.elementAt(i);
                names[currentSize - i - 1] = Integer.toString(account.uin);
            }

            return names;
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    /**
     * hasPassword is derived from a non-empty digest, not copied; visible and lastZoneId of the
     * current account are left as they were.
     */
    private static void applyAccount(Account account)
    {
        AppController.account.uin = account.uin;
        AppController.account.rememberPassword = account.rememberPassword;
        AppController.account.passwordDigest = account.passwordDigest;
        if(account.passwordDigest != null && account.passwordDigest.length != 0)
            AppController.account.hasPassword = true;
        else
            AppController.account.hasPassword = false;
        AppController.account.active = account.active;
        AppController.account.iconIndex = account.iconIndex;
        AppController.account.name = account.name;
    }
}
