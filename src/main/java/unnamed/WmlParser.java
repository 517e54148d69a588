/*
 * Turns WML markup text into a tree of element objects and hands each finished Document to a
 * ParseListener. parse reads the characters with a small state machine. It sends text runs to
 * appendText and each completed tag to handleElement, which builds the matching element, attaches
 * it under the element on top of elementStack and pushes it; a closing tag pops one entry. An
 * opening wml tag starts a fresh Document through resetDocument, and its closing tag calls
 * finishDocument, which attaches the image, input, event and timer lists and calls onDocument.
 * Calls to parse take turns on parseLock, and a new call asks a running one to stop after its next
 * completed tag.
 */
package unnamed;

import java.util.Stack;

/**
 * Tree-building state lives in fields shared by parse, handleElement, appendText and the two
 * document methods, so one parse must run from start to end before these fields mean anything to
 * another call.
 */
public final class WmlParser
{
    /**
     * Document under construction. It is replaced on every opening wml tag and passed to the
     * listener on the closing one, and the field keeps pointing at it afterwards.
     */
    private Document document;
    /**
     * Open elements, innermost on top; new elements and text runs are attached to the top entry.
     * Closing tags pop by position and never compare tag names, so '</b>' closes whatever element
     * is innermost at that point.
     */
    private Stack elementStack = new Stack();
    /**
     * Zero-length array used only as the monitor that makes parse calls wait for each other.
     */
    private int[] parseLock = new int[0];
    /**
     * Set by a parse call that finds another one running. The running loop reads it once after
     * each completed tag and returns early when it is set.
     */
    private volatile boolean stopRequested = false;
    /**
     * True while a parse holds parseLock. The next caller reads it without the lock to decide
     * whether to request a stop before waiting.
     */
    private volatile boolean parsing = false;
    /**
     * Parent for the next new element. It is re-read from the stack top before each opening tag
     * and each text run when the stack is non-empty, so values assigned inside handleElement last
     * only until then.
     */
    private TreeNode currentParent;
    /**
     * Side lists filled while a document is built and handed to it in finishDocument. Each is null
     * before the first opening wml tag and again after each closing one, so elements that feed
     * these lists need an open wml element first.
     */
    private ItemList images;
    private ItemList inputs;
    private ItemList events;
    private ItemList timers;
    private ParseListener listener;
    /**
     * Copied into every new Document by resetDocument, so callers set these before the opening wml
     * tag is parsed; later changes do not reach a document that has already started.
     */
    String documentTitle = null;
    String documentName = null;
    byte[] contentBytes = null;

    /**
     * The listener receives every document ended by a closing wml tag, and also the partial
     * document left when parsing throws.
     */
    public WmlParser(ParseListener parseListener)
    {
        listener = parseListener;
    }

    /**
     * Called for each opening wml tag. The old document reference is dropped before System.gc so
     * its tree can be reclaimed before the new one is allocated. The title, name and content bytes
     * set on this parser are copied in, and fresh lists replace any left from an earlier document.
     */
    private void resetDocument()
    {
        document = null;
        System.gc();
        document = new Document();
        document.title = documentTitle;
        document.name = documentName;
        document.contentBytes = contentBytes;
        images = new ItemList();
        inputs = new ItemList();
        events = new ItemList();
        timers = new ItemList();
    }

    /**
     * Pops the root entry that closing tags leave on the stack, attaches the four lists to the
     * document under their list codes and nulls each field so the finished document alone holds
     * them. Only then is the listener notified. Called for a closing wml tag and from the
     * exception handler in parse.
     */
    private void finishDocument()
    {
        synchronized (elementStack)
        {
            // The size test matters on the exception path, where the stack has already been
            // emptied before this runs.
            if (elementStack.size() > 0)
            {
                elementStack.pop();
            }
        }
        // Clearing currentParent stops the next document's wml element from being attached as a
        // child of an element of this document, because the stack is usually empty at the next
        // opening wml tag.
        currentParent = null;
        document.setList(images, (short)1);
        images = null;
        document.setList(inputs, (short)6);
        inputs = null;
        document.setList(events, (short)7);
        events = null;
        document.setList(timers, (short)8);
        timers = null;
        // Runs on the thread that called parse while parseLock is still held, so a parse started
        // from another thread inside onDocument waits until this call returns.
        listener.onDocument(document);
    }

    /**
     * Attaches one text run, already entity-decoded by parse, as a TextElement child of the
     * innermost open element and also registers it with the document. Whitespace-only runs, such
     * as the blanks between two tags, are dropped, and so is any text that arrives while no
     * element is open.
     */
    private void appendText(String text)
    {
        if (text.trim().length() == 0)
        {
            return;
        }
        // Only the normalized form is stored, never the raw run.
        String normalized = StringUtil.normalize(text);
        if (elementStack.empty())
        {
            return;
        }
        currentParent = (TreeNode) elementStack.peek();
        if (currentParent != null)
        {
            TextElement textElement = new TextElement();
            textElement.setType(218);
            textElement.text = normalized;
            currentParent.addChild(textElement);
            document.addElement(textElement);
        }
    }
    
    /**
     * Parses one complete WML text in a single pass. Text, tag names, attribute names and values
     * are all collected in buffer, which is replaced after each piece is taken out. Many branches
     * step i back by one so that the same character is read again under the next state. A null
     * text returns before any flag or lock is touched.
     */
    public final void parse(String text)
    {
        StringTable attributes = new StringTable();
        // Index of the newest attribute row. Every value is written to this index, so a value
        // always lands on the most recently named attribute.
        short attrIndex = -1;
        int i = 0;
        // 0 text, 1 after '<', 2 tag name, 3 between attributes, 4 attribute name,
        // 5 unquoted value, 6 quoted value, 7 tag complete, 8 '<?', 9 '<!', 10 comment
        int state = 0;
        if (text == null) {
            return;
        }
        // A char array lets states look ahead with chars[i + 1] and beyond; each look-ahead is
        // guarded by a length check first.
        char[] chars = text.toCharArray();
        StringBuffer buffer = new StringBuffer();
        String tagName = null;
        // Nonzero once an unquoted value has a character. Blanks after '=' are skipped while it is
        // zero, and a quote counts as an opening quote only while it is zero.
        int valueStarted = 0;
        // Nonzero while only '<!' has been read in a declaration, so '--' opens a comment only
        // when it comes straight after '<!'.
        int declStart = 1;
        // Nonzero while a tag found inside a comment is being read. It sends state 7 back to
        // comment scanning instead of text and enables the '--' trimming before '>'.
        int inComment = 0;
        // Quote that opened the current value; only that same character ends the value.
        char quote = '\"';
        // bit 1: opening tag, bit 2: closing tag
        int tagKind = 1;
        // The stop is requested before waiting for the lock. The running parse notices it only
        // after its next complete tag, so this call can block until then.
        if (parsing)
        {
            stopRequested = true;
        }
        synchronized (parseLock) {
            try {
                // A stop request that came after the previous parse had ended is not for this one.
                stopRequested = false;
                parsing = true;
                // Text is flushed only when a '<' follows it, so characters after the last '>'
                // stay in buffer and are not passed to appendText when the loop ends.
                for (; i < chars.length; i++) {
                    switch (state) {
                        case 0:
                        {
                            switch (chars[i]) {
                                case '<':
                                    state = 1;
                                    // Flushing before the tag is handled keeps text in document
                                    // order ahead of the element that follows it; nothing is sent
                                    // for two adjacent tags.
                                    if (buffer.length() > 0) {
                                        appendText(EntityDecoder.decode(buffer.toString()));
                                        buffer = new StringBuffer();
                                    }
                                    break;
                                default:
                                    buffer.append(chars[i]);
                                    break;
                            }
                        }
                        break;
                        case 1: {
                            // Name-start test: ASCII letters, ':', '_' and the listed Unicode
                            // ranges, which are the ranges XML allows at the start of a name. The
                            // character is read again by state 2 as the first one of the name.
                            // Characters that match no branch, such as blanks after '<', are
                            // skipped without leaving this state.
                            if (chars[i] >= 'a' && chars[i] <= 'z' || chars[i] >= 'A' && chars[i] <= 'Z' || chars[i] == ':' || chars[i] == '_' || chars[i] >= '\u00c0'
                                    && chars[i] <= '\u00d6' || chars[i] >= '\u00d8' && chars[i] <= '\u00f6' || chars[i] >= '\u00f8' && chars[i] <= '\u00ff'
                                    || chars[i] >= '\u0370' && chars[i] <= '\u037d' || chars[i] >= '\u037f' && chars[i] <= '\u1fff' || chars[i] >= '\u200c'
                                    && chars[i] <= '\u200d' || chars[i] >= '\u2070' && chars[i] <= '\u218f' || chars[i] >= '\u2c00' && chars[i] <= '\u2fef'
                                    || chars[i] >= '\u3001' && chars[i] <= '\ud7ff' || chars[i] >= '\uf900' && chars[i] <= '\ufdcf' || chars[i] >= '\ufdf0'
                                    && chars[i] <= '\ufffd') {

                                state = 2;
                                i--;
                            }
                            else if (chars[i] == '/') {
                                // '</' makes this a closing tag, so handleElement only pops for
                                // it.
                                tagKind = 2;
                            }
                            else if (chars[i] == '?') {
                                // '<?' leads into state 8, which skips everything up to the next
                                // '>'.
                                state = 8;
                            }
                            else if (chars[i] == '!') {
                                state = 9;
                            }
                            else if (chars[i] == '>') {
                                // '<>' or '</>' completes a tag without a name, so tagName is
                                // still null when handleElement is called.
                                state = 7;
                                i--;
                            }
                            break;
                        }
                        case 2:
                        {
                            // Whitespace ends the tag name; attributes may follow.
                            if (chars[i] == ' ' || chars[i] == '\t' || chars[i] == '\r' || chars[i] == '\n') {
                                state = 3;
                                tagName = buffer.toString();
                                buffer = new StringBuffer();
                            }
                            else if (chars[i] == '>') {
                                // '>' ends the name and the tag together.
                                state = 7;
                                tagName = buffer.toString();
                                buffer = new StringBuffer();
                                // Stepping back makes the loop increment land on '>' again, where
                                // state 7 handles the tag. Without this, a tag whose '>' is the
                                // last character would never be handled, because state 7 only runs
                                // on a later iteration.
                                i--;
                                // A tag read inside a comment can end at the comment closer. For
                                // '<!--mttmore-->' the name reads 'mttmore--', so the two dashes
                                // are cut off and i moves back three more places. After state 7
                                // runs, state 10 then meets '-->' and ends the comment.
                                if (inComment != 0 && chars[i] == '-' && chars[i - 1] == '-') {
                                    tagName = tagName.substring(0, tagName.length() - 2);
                                    i -= 3;
                                }
                            }
                            else if (chars[i] == '/' && (chars.length > i + 1 && chars[i + 1] == '>' || chars.length > i + 3 && chars[i + 1] == '-'
                                    && chars[i + 2] == '-' && chars[i + 3] == '>')) {
                                // A '/' just before '>' or before '-->' makes the tag
                                // self-closing. With tagKind 3, both bits are set, so
                                // handleElement pushes the element and pops it at once. The '/' is
                                // not added to the name.
                                tagKind = 3;
                            }
                            else {
                                buffer.append(chars[i]);
                            }
                            break;
                        }
                        case 3:
                        {
                            // Same name-start test as state 1; the character is read again as the
                            // first one of the attribute name. Any other character between
                            // attributes, such as a blank or a stray dash, is ignored here.
                            if (chars[i] >= 'a' && chars[i] <= 'z' || chars[i] >= 'A' && chars[i] <= 'Z' || chars[i] == ':' || chars[i] == '_' || chars[i] >= '\u00c0'
                                    && chars[i] <= '\u00d6' || chars[i] >= '\u00d8' && chars[i] <= '\u00f6' || chars[i] >= '\u00f8' && chars[i] <= '\u00ff'
                                    || chars[i] >= '\u0370' && chars[i] <= '\u037d' || chars[i] >= '\u037f' && chars[i] <= '\u1fff' || chars[i] >= '\u200c'
                                    && chars[i] <= '\u200d' || chars[i] >= '\u2070' && chars[i] <= '\u218f' || chars[i] >= '\u2c00' && chars[i] <= '\u2fef'
                                    || chars[i] >= '\u3001' && chars[i] <= '\ud7ff' || chars[i] >= '\uf900' && chars[i] <= '\ufdcf' || chars[i] >= '\ufdf0'
                                    && chars[i] <= '\ufffd') {

                                state = 4;
                                i--;
                            }
                            else if (chars[i] == '/' && (chars.length > i + 1 && chars[i + 1] == '>' || chars.length > i + 3 && chars[i + 1] == '-' && chars[i + 2] == '-'
                                    && chars[i + 3] == '>')) {

                                // Self-closing after the last attribute, as in '<br />'.
                                tagKind = 3;
                            }
                            else if (chars[i] == '>') {
                                state = 7;
                                i--;
                                // Inside a comment, stepping back two more leaves the closing
                                // '-->' for state 10, as in state 2 but with no name to trim.
                                if (inComment != 0 && chars[i] == '-' && chars[i - 1] == '-') {
                                    i -= 2;
                                }
                            }
                            break;
                        }
                        case 4:
                        {
                            // Only '=' ends an attribute name. Blanks are dropped rather than
                            // ending it, so 'na me =' produces the name 'name'.
                            if (chars[i] == '=') {
                                state = 5;
                                valueStarted = 0;
                                String name;
                                // A row is added only for a non-empty name. A bare '=' leaves
                                // attrIndex unchanged, so the value after it is written onto the
                                // previous attribute's row.
                                if ((name = buffer.toString()) != null && name.length() > 0) {
                                    attrIndex++;
                                    // The name is stored in the row here, and its value is filled
                                    // in later through setDescription on the same index.
                                    // handleElement reads both back with getName and
                                    // getDescription.
                                    attributes.addRow("", name, "", "", "");
                                }
                                buffer = new StringBuffer();
                            } else if (chars[i] != ' ' && chars[i] != '\t' && chars[i] != '\r' && chars[i] != '\n') {
                                // Blanks are dropped while reading the name.
                                buffer.append(chars[i]);
                            }
                            break;
                        }
                        case 5:
                        {
                            // A quote counts as opening only before any value character. In an
                            // unquoted value such as a'b, the quote is kept as part of the text.
                            if ((chars[i] == '\'' || chars[i] == '\"') && valueStarted == 0) {
                                quote = chars[i];
                                state = 6;
                            }
                            else if (chars[i] == '>') {
                                // '>' ends both the unquoted value and the tag. An '=' with
                                // nothing after it stores an empty value.
                                state = 7;
                                String value;
                                if ((value = buffer.toString()) != null && value.length() > 0) {
                                    attributes.setDescription(attrIndex, value);
                                }
                                else {
                                    attributes.setDescription(attrIndex, "");
                                }
                                buffer = new StringBuffer();
                                i--;
                                if (inComment != 0 && chars[i] == '-' && chars[i - 1] == '-') {
                                    i -= 2;
                                }
                            }
                            else if (chars[i] == '/' && (chars.length > i + 1 && chars[i + 1] == '>' || chars.length > i + 3 && chars[i + 1] == '-'
                                    && chars[i + 2] == '-' && chars[i + 3] == '>')) {

                                // This test comes before the blank test and the plain-character
                                // case, so 'a=b/>' stores 'b' at the '>', and the '/' stays out of
                                // the value.
                                tagKind = 3;
                            }
                            else if (chars[i] == ' ' || chars[i] == '\t' || chars[i] == '\r' || chars[i] == '\n') {
                                // Blanks before the value starts are skipped; a blank after it
                                // ends the value. For 'size= 5 title=x', the first blank is
                                // skipped, '5' starts the value and the next blank stores '5' and
                                // returns to state 3. Unquoted values are stored without entity
                                // decoding.
                                if (valueStarted != 0) {
                                    state = 3;
                                    String value;
                                    if ((value = buffer.toString()) != null && value.length() > 0) {
                                        attributes.setDescription(attrIndex, value);
                                    }
                                    else {
                                        attributes.setDescription(attrIndex, "");
                                    }
                                    buffer = new StringBuffer();
                                    valueStarted = 0;
                                }

                            }
                            else {
                                valueStarted = 1;
                                buffer.append(chars[i]);
                            }
                            break;
                        }
                        case 6:
                        {
                            String value;
                            // Only the quote that opened the value ends it, so title="it's" keeps
                            // the apostrophe. Quoted values are entity-decoded when they close,
                            // unlike unquoted ones.
                            if (chars[i] == quote) {
                                state = 3;
                                if ((value = EntityDecoder.decode(buffer.toString())) != null && value.length() > 0) {
                                    attributes.setDescription(attrIndex, value);
                                }
                                else {
                                    attributes.setDescription(attrIndex, "");
                                }
                                buffer = new StringBuffer();
                            }
                            else {
                                buffer.append(chars[i]);
                            }
                            break;
                        }
                        case 7:
                        {
                            // The character under i, the '>' that the earlier step back returned
                            // to, is not looked at here; the loop increment then moves past it.
                            handleElement(tagName, attributes, (short)tagKind);
                            tagName = null;
                            // A tag found inside a comment sends the scan back into the comment,
                            // reading the current character again there.
                            if (inComment != 0) {
                                state = 10;
                                i--;
                            } else {
                                state = 0;
                            }
                            // Per-tag state is reset so the next tag starts as an opening tag with
                            // no attributes.
                            tagKind = 1;
                            attributes = new StringTable();
                            attrIndex = -1;
                            // The stop check runs only after a tag has been fully handled, so no
                            // element is left half-built. The early return skips finishDocument,
                            // so the listener is not told about the unfinished document.
                            if (stopRequested)
                            {
                                elementStack.removeAllElements();
                                System.gc();
                                parsing = false;
                                stopRequested = false;
                                return;
                            }
                            break;          
                        }
                        case 8:
                        {
                            // Anything after '<?', such as an XML header, is skipped up to the
                            // first '>'.
                            if (chars[i] == '>') {
                                state = 0;
                            }
                            break;
                        }
                        case 9:
                        {
                            // Declarations such as a DOCTYPE are skipped up to '>', and declStart
                            // is reset for the next '<!'.
                            if (chars[i] == '>') {
                                state = 0;
                                declStart = 1;
                            } else if (chars[i] == '-' && chars.length > i + 1 && chars[i + 1] == '-' && declStart != 0) {
                                // '<!--' opens a comment. The second dash is consumed here, so
                                // comment scanning starts after it.
                                state = 10;
                                declStart = 1;
                                i++;
                            } else {
                                // Any other character means the declaration is not a comment, so a
                                // '--' later in the same declaration does not open one.
                                declStart = 0;
                            }
                            break;
                        }
                        case 10:
                        {
                            // '-->' ends the comment; i moves onto the '>' and the loop increment
                            // passes it.
                            if (chars[i] == '-' && chars.length > i + 2 && chars[i + 1] == '-' && chars[i + 2] == '>') {
                                inComment = 0;
                                state = 0;
                                i += 2;
                            }
                            // Inside a comment, '/mtt' in any case starts a closing tag. The '/'
                            // is consumed here, and the name starts at the next character in state
                            // 2.
                            if (chars.length > i + 3 && chars[i] == '/' && (chars[i + 1] == 'm' || chars[i + 1] == 'M') && (chars[i + 2] == 't' || chars[i + 2] == 'T')
                                    && (chars[i + 3] == 't' || chars[i + 3] == 'T')) {

                                state = 2;
                                tagKind = 2;
                                inComment = 1;
                            } else if (chars.length > i + 2 && (chars[i] == 'm' || chars[i] == 'M') && (chars[i + 1] == 't' || chars[i + 1] == 'T') && (chars[i + 2] == 't' || chars[i + 2] == 'T')) {

                                // Any 'mtt' in comment text, in any case and not only at the
                                // comment start, begins an opening tag. Stepping back lets state 2
                                // read the 'm' as the first name character. This is how mtt tags
                                // written inside comments reach handleElement, while all other
                                // comment text is skipped.
                                state = 2;
                                tagKind = 1;
                                inComment = 1;
                                i--;
                            }
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception ends the run: the stack is cleared and finishDocument passes on
                // whatever document has been built so far, so the listener can receive a partial
                // tree.
                elementStack.removeAllElements();
                System.gc();
                e.printStackTrace();
                finishDocument();
            }
            finally
            {
                // Runs after a normal end, after the stop return and after the catch, so the flags
                // are reset and no open elements carry over into the next call.
                elementStack.removeAllElements();
                System.gc();
                parsing = false;
                stopRequested = false;
            }
        }
    }
    
    /**
     * Builds an element for an opening tag and pops for a closing one; a self-closing tag does
     * both. Each opening tag creates the class and type code that go with its name, copies the
     * attributes it uses and adds the element as a child of currentParent when there is one. Names
     * match ignoring case, and unknown names build an UnknownElement. Every opening branch pushes
     * exactly one entry, which keeps closing pops in step with opening tags.
     */
    private void handleElement(String tag, StringTable attributes, short flags) {
        if ((flags & 1) > 0) {
            if (!elementStack.empty()) {
                currentParent = (TreeNode) elementStack.peek();
            }

            // Each opening wml tag starts a new Document, so every wml element in the text
            // produces its own document with the wml element as its root node.
            if (StringUtil.equalsIgnoreCase(tag, "wml")) {
                resetDocument();
                WmlElement wml = new WmlElement();
                wml.setType(200);
                document.setRootNode(wml);
                if (currentParent != null) {
                    currentParent.addChild(wml);
                }
                elementStack.push(wml);
            }
            else if (StringUtil.equalsIgnoreCase(tag, "meta")) {
                // meta gets a tree node and a stack entry but is not registered with the document.
                WmlElement meta = new WmlElement();
                meta.setType(208);
                if (attributes != null) {
                    for (int i = 0; i < attributes.getCount(); i++) {
                        if (StringUtil.equalsIgnoreCase(attributes.getName(i), "name")) {

                        }
                        else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "content")) {

                        }
                    }
                }
                if (currentParent != null) {
                    currentParent.addChild(meta);
                }
                elementStack.push(meta);
            }
            else if (StringUtil.equalsIgnoreCase(tag, "onevent")) {
                // The event type comes from the type attribute. The element goes both into the
                // document's element list and into the events list.
                OnEventElement onEvent = new OnEventElement();
                onEvent.setType(210);
                if (attributes != null) {
                    for (int i = 0; i < attributes.getCount(); i++) {
                        if (StringUtil.equalsIgnoreCase("type", attributes.getName(i))) {
                            onEvent.setEventType(attributes.getDescription(i));
                        }
                    }
                }
                if (currentParent != null) {
                    currentParent.addChild(onEvent);
                }
                document.addElement(onEvent);
                elementStack.push(onEvent);
                events.addItem(onEvent);
            }
            else if (StringUtil.equalsIgnoreCase(tag, "card")) {
                // The first card that carries a title attribute supplies document.cardTitle; later
                // titles stay on their own cards only.
                CardElement card = new CardElement();
                card.setType(201);
                if (attributes != null) {
                    for (int i = 0; i < attributes.getCount(); i++) {
                        if (StringUtil.equalsIgnoreCase(attributes.getName(i), "title")) {
                            card.setTitle(attributes.getDescription(i));
                            if (document.cardTitle == null) {
                                document.cardTitle = card.getTitle();
                            }
                        }
                        else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "id")) {

                        }
                        else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "onenterforward")) {
                            card.setOnEnterForward(attributes.getDescription(i));
                        }
                        else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "onenterbackward")) {

                        }
                        else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "ontimer")) {
                            // ontimer is trimmed before it is stored.
                            card.setOnTimer(attributes.getDescription(i).trim());
                        }
                    }
                }
                if (currentParent != null) {
                    currentParent.addChild(card);
                }
                // A card joins the events list only when getOnTimer returns a non-empty value.
                if (card.getOnTimer() != null && card.getOnTimer().length() > 0) {
                    events.addItem(card);
                }
                elementStack.push(card);
            }
            else if (!StringUtil.equalsIgnoreCase(tag, "anchor") && !StringUtil.equalsIgnoreCase(tag, "access")) {
                // anchor and access skip this chain and go to the final else, where they build the
                // same AnchorElement; every other tag name is tested here in turn.
                if (StringUtil.equalsIgnoreCase(tag, "a")) {
                    LinkElement anchor = new LinkElement();
                    anchor.setType(202);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase(attributes.getName(i), "href")) {
                                anchor.href = attributes.getDescription(i);
                            }
                        }
                    }
                    if (currentParent != null) {
                        currentParent.addChild(anchor);
                    }
                    document.addElement(anchor);
                    elementStack.push(anchor);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "do")) {
                    DoElement doElement = new DoElement();
                    doElement.setType(204);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase(attributes.getName(i), "type")) {

                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "name")) {

                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "lable")) {

                            }
                        }
                    }
                    if (currentParent != null) {
                        currentParent.addChild(doElement);
                    }
                    elementStack.push(doElement);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "go")) {
                    // go keeps href and method as given and turns sendreferer into a boolean.
                    GoElement go = new GoElement();
                    go.setType(205);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase(attributes.getName(i), "href")) {
                                go.setHref(attributes.getDescription(i));
                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "method")) {
                                go.setMethod(attributes.getDescription(i));
                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "sendreferer")) {
                                // Only 'true' in any case sets the flag; any other value,
                                // including an empty one, sets false.
                                if (StringUtil.equalsIgnoreCase(attributes.getDescription(i), "true")) {
                                    go.setSendReferer(true);
                                }
                                else {
                                    go.setSendReferer(false);
                                }
                            }
                        }
                    }
                    if (currentParent != null) {
                        currentParent.addChild(go);
                    }
                    document.addElement(go);
                    elementStack.push(go);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "img")) {
                    // Images go to the images list rather than the document's element list.
                    ImageElement image = new ImageElement();
                    image.setType(206);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase(attributes.getName(i), "src")) {
                                image.path = attributes.getDescription(i);
                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "alt")) {
                                image.alt = attributes.getDescription(i);
                            }
                        }
                    }
                    if (currentParent != null) {
                        currentParent.addChild(image);
                    }
                    images.addItem(image);
                    elementStack.push(image);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "input")) {
                    InputNode input = new InputNode();
                    input.setType(207);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase(attributes.getName(i), "emptyok")) {

                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "name")) {
                                input.setName(attributes.getDescription(i));
                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "value")) {
                                input.setValue(attributes.getDescription(i));
                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "size")) {
                                input.setSize(IndexMapper.parseInt(attributes.getDescription(i)));
                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "title")) {

                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "type")) {
                                input.setInputType(attributes.getDescription(i));
                            } else {
                                if (StringUtil.equalsIgnoreCase(attributes.getName(i), "format")) {
                                    input.setFormat(attributes.getDescription(i));
                                }
                                else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "defaultvalue")) {
                                    // value and defaultvalue both set the value, so whichever
                                    // appears later in the tag wins: value='a' defaultvalue='b'
                                    // leaves 'b'.
                                    input.setValue(attributes.getDescription(i));
                                }
                                else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "maxlength")) {
                                    input.setMaxLength(IndexMapper.parseInt(attributes.getDescription(i)));
                                }
                                else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "tabindex")) {

                                }

                            }

                        }
                    }
                    if (currentParent != null) {
                        currentParent.addChild(input);
                    }
                    // Inputs and selects share the inputs list.
                    inputs.addItem(input);
                    elementStack.push(input);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "option")) {
                    OptionElement option = new OptionElement();
                    option.setType(211);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase(attributes.getName(i), "title")) {

                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "value")) {
                                option.value = attributes.getDescription(i);
                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "onpick")) {

                            }
                        }
                    }
                    if (currentParent != null) {
                        currentParent.addChild(option);
                    }
                    elementStack.push(option);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "p")) {
                    // p builds a BreakElement with its own type code, so paragraphs and line
                    // breaks share a class.
                    BreakElement paragraph = new BreakElement();
                    paragraph.setType(212);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase(attributes.getName(i), "mode")) {

                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "aligh")) {

                            }
                        }
                    }
                    if (currentParent != null) {
                        currentParent.addChild(paragraph);
                    }
                    document.addElement(paragraph);
                    elementStack.push(paragraph);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "postfield")) {
                    PostfieldElement postfield = new PostfieldElement();
                    postfield.setType(213);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase(attributes.getName(i), "name")) {
                                postfield.setName(attributes.getDescription(i));
                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "value")) {
                                postfield.setValue(attributes.getDescription(i));
                            }
                        }
                    }
                    if (currentParent != null) {
                        currentParent.addChild(postfield);
                    }
                    elementStack.push(postfield);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "prev")) {
                    // prev and refresh share TaskElement and differ by type code; only refresh is
                    // registered with the document.
                    TaskElement prev = new TaskElement();
                    prev.setType(214);
                    if (currentParent != null) {
                        currentParent.addChild(prev);
                    }
                    elementStack.push(prev);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "refresh")) {
                    TaskElement refresh = new TaskElement();
                    refresh.setType(215);
                    if (currentParent != null) {
                        currentParent.addChild(refresh);
                    }
                    document.addElement(refresh);
                    elementStack.push(refresh);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "select")) {
                    SelectElement select = new SelectElement();
                    select.setType(216);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase(attributes.getName(i), "name")) {
                                select.name = attributes.getDescription(i);
                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "title")) {

                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "value")) {
                                select.value = attributes.getDescription(i);
                            }
                        }
                    }
                    if (currentParent != null) {
                        currentParent.addChild(select);
                    }
                    inputs.addItem(select);
                    elementStack.push(select);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "timer")) {
                    // The timer's value attribute is kept as text, and the element goes to the
                    // timers list.
                    TimerElement timer = new TimerElement();
                    timer.setType(217);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase(attributes.getName(i), "name")) {

                            }
                            else if (StringUtil.equalsIgnoreCase(attributes.getName(i), "value")) {
                                timer.value = attributes.getDescription(i);
                            }
                        }
                    }
                    if (currentParent != null) {
                        currentParent.addChild(timer);
                    }
                    timers.addItem(timer);
                    elementStack.push(timer);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "b")) {
                    // Style tags make the new element currentParent. The next opening tag or text
                    // run re-reads the stack top, which is this same element until it is closed.
                    StyleElement bold = new StyleElement();
                    bold.setType(221);
                    if (currentParent != null) {
                        currentParent.addChild(bold);
                    }
                    currentParent = bold;
                    document.addElement(bold);
                    elementStack.push(bold);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "small")) {
                    StyleElement small = new StyleElement();
                    small.setType(222);
                    if (currentParent != null) {
                        currentParent.addChild(small);
                    }
                    currentParent = small;
                    document.addElement(small);
                    elementStack.push(small);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "i")) {
                    StyleElement italic = new StyleElement();
                    italic.setType(225);
                    if (currentParent != null) {
                        currentParent.addChild(italic);
                    }
                    currentParent = italic;
                    document.addElement(italic);
                    elementStack.push(italic);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "u")) {
                    StyleElement underline = new StyleElement();
                    underline.setType(226);
                    if (currentParent != null) {
                        currentParent.addChild(underline);
                    }
                    currentParent = underline;
                    // u, big and em are not passed to document.addElement, unlike b, small, i and
                    // strong.
                    elementStack.push(underline);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "strong")) {
                    StyleElement strong = new StyleElement();
                    strong.setType(223);
                    if (currentParent != null) {
                        currentParent.addChild(strong);
                    }
                    currentParent = strong;
                    document.addElement(strong);
                    elementStack.push(strong);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "big")) {
                    StyleElement big = new StyleElement();
                    big.setType(224);
                    if (currentParent != null) {
                        currentParent.addChild(big);
                    }
                    currentParent = big;
                    elementStack.push(big);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "em")) {
                    StyleElement emphasis = new StyleElement();
                    emphasis.setType(227);
                    if (currentParent != null) {
                        currentParent.addChild(emphasis);
                    }
                    currentParent = emphasis;
                    elementStack.push(emphasis);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "br")) {
                    // br is pushed like any other element. A '<br/>' is popped at once, while a
                    // bare '<br>' stays open, and later text and tags nest inside it until the
                    // next closing tag.
                    BreakElement br = new BreakElement();
                    br.setType(220);
                    if (currentParent != null) {
                        currentParent.addChild(br);
                    }
                    currentParent = br;
                    document.addElement(br);
                    elementStack.push(br);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "setvar")) {
                    SetVarElement setVar = new SetVarElement();
                    setVar.setType(228);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase("name", attributes.getName(i))) {

                            }
                            else if (StringUtil.equalsIgnoreCase("value", attributes.getName(i))) {

                            }
                        }
                    }
                    if (currentParent != null) {
                        currentParent.addChild(setVar);
                    }
                    elementStack.push(setVar);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "mttmore")) {
                    // These mtt tags attach to currentParent directly, so an enclosing element
                    // must already be open when they arrive.
                    MoreElement more = new MoreElement();
                    more.setType(301);
                    currentParent.addChild(more);
                    document.addElement(more);
                    elementStack.push(more);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "mtttext")) {
                    // mtttext takes its text from defaultvalue instead of element content, and
                    // uses the same class and type code as plain text runs.
                    TextElement textElement = new TextElement();
                    textElement.setType(218);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase("defaultvalue", attributes.getName(i))) {
                                textElement.text = attributes.getDescription(i);
                            }
                        }
                    }
                    currentParent.addChild(textElement);
                    document.addElement(textElement);
                    elementStack.push(textElement);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "mttmark")) {
                    // mttmark, mttcopy and mttclose share PageActionElement and differ by type
                    // code; each copies only defaultvalue.
                    PageActionElement mark = new PageActionElement();
                    mark.setType(303);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase("defaultvalue", attributes.getName(i))) {
                                mark.text = attributes.getDescription(i);
                            }
                            else if (StringUtil.equalsIgnoreCase("href", attributes.getName(i))) {

                            }
                            else if (StringUtil.equalsIgnoreCase("title", attributes.getName(i))) {

                            }
                        }
                    }
                    currentParent.addChild(mark);
                    document.addElement(mark);
                    elementStack.push(mark);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "mttcopy")) {
                    PageActionElement copy = new PageActionElement();
                    copy.setType(304);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase("defaultvalue", attributes.getName(i))) {
                                copy.text = attributes.getDescription(i);
                            }
                        }
                    }
                    currentParent.addChild(copy);
                    document.addElement(copy);
                    elementStack.push(copy);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "mttsms")) {
                    // mttsms, mttmms and mtttel share PhoneActionElement and differ only by type
                    // code; only defaultvalue is copied.
                    PhoneActionElement sms = new PhoneActionElement();
                    sms.setType(305);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase("defaultvalue", attributes.getName(i))) {
                                sms.text = attributes.getDescription(i);
                            }
                            else if (StringUtil.equalsIgnoreCase("value", attributes.getName(i))) {

                            }
                            else if (StringUtil.equalsIgnoreCase("href", attributes.getName(i))) {

                            }
                        }
                    }
                    currentParent.addChild(sms);
                    document.addElement(sms);
                    elementStack.push(sms);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "mttmms")) {
                    PhoneActionElement mms = new PhoneActionElement();
                    mms.setType(306);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase("defaultvalue", attributes.getName(i))) {
                                mms.text = attributes.getDescription(i);
                            }
                            else if (StringUtil.equalsIgnoreCase("value", attributes.getName(i))) {

                            }
                            else if (StringUtil.equalsIgnoreCase("href", attributes.getName(i))) {

                            }
                        }
                    }
                    currentParent.addChild(mms);
                    document.addElement(mms);
                    elementStack.push(mms);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "mtttel")) {
                    PhoneActionElement tel = new PhoneActionElement();
                    tel.setType(309);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase("defaultvalue", attributes.getName(i))) {
                                tel.text = attributes.getDescription(i);
                            }
                            else if (StringUtil.equalsIgnoreCase("value", attributes.getName(i))) {

                            }
                            else if (StringUtil.equalsIgnoreCase("href", attributes.getName(i))) {

                            }
                        }
                    }
                    currentParent.addChild(tel);
                    document.addElement(tel);
                    elementStack.push(tel);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "mttclose")) {
                    PageActionElement close = new PageActionElement();
                    close.setType(307);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase("defaultvalue", attributes.getName(i))) {
                                close.text = attributes.getDescription(i);
                            }
                        }
                    }
                    currentParent.addChild(close);
                    document.addElement(close);
                    elementStack.push(close);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "mttapp")) {
                    AppElement app = new AppElement();
                    app.setType(308);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getCount(); i++) {
                            if (StringUtil.equalsIgnoreCase("defaultvalue", attributes.getName(i))) {
                                app.text = attributes.getDescription(i);
                            }
                            else if (StringUtil.equalsIgnoreCase("value", attributes.getName(i))) {

                            }
                            else if (StringUtil.equalsIgnoreCase("cmd", attributes.getName(i))) {

                            }
                            else if (StringUtil.equalsIgnoreCase("app", attributes.getName(i))) {
                                // The parsed number is narrowed to short, so values outside -32768
                                // to 32767 wrap; for example, 70000 becomes 4464.
                                app.app = (short) IndexMapper.parseInt(attributes.getDescription(i));
                            }
                        }
                    }
                    currentParent.addChild(app);
                    document.addElement(app);
                    elementStack.push(app);
                }
                else if (StringUtil.equalsIgnoreCase(tag, "mttbr")) {
                    // mttbr builds the same element and type code as br.
                    BreakElement br = new BreakElement();
                    br.setType(220);
                    if (currentParent != null) {
                        currentParent.addChild(br);
                    }
                    currentParent = br;
                    document.addElement(br);
                    elementStack.push(br);

                }
                else {
                    // Unknown tags still get an element and a stack entry, so their closing tag
                    // pops the right level and their content stays in the tree.
                    UnknownElement generic = new UnknownElement();
                    generic.setType(0);
                    if (currentParent != null) {
                        currentParent.addChild(generic);
                    }
                    currentParent = generic;
                    elementStack.push(generic);

                }
            }
            else {
                // anchor and access become an AnchorElement that is registered with the document
                // and made currentParent.
                AnchorElement access = new AnchorElement();
                access.setType(203);
                if (attributes != null) {
                    for (int i = 0; i < attributes.getCount(); i++) {
                        if (StringUtil.equalsIgnoreCase(attributes.getName(i), "title")) {

                        }
                    }
                }
                if (currentParent != null) {
                    currentParent.addChild(access);
                }
                currentParent = access;
                document.addElement(access);
                elementStack.push(access);
            }
        }
        // A closing tag pops one entry whatever its name, but never the bottom entry, so the root
        // stays in place for finishDocument.
        if ((flags & 2) > 0) {
            synchronized (elementStack) {
                if (elementStack.size() > 1) {
                    elementStack.pop();
                }
            }
            // A closing wml ends the document even when inner elements are still open.
            // finishDocument removes one more entry, normally the root, and any entries left over
            // are cleared when parse finishes.
            if (StringUtil.equalsIgnoreCase(tag, "wml")) {
                finishDocument();
            }
        }
    }

}
