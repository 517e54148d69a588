package unnamed;

public final class TextItem2 extends TreeNode {
    /**
     * Has no initializer, so it is null until assigned.
     */
    public String text;
}
