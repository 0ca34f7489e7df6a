package am.widget.wraplayout;

/** WrapLayout Resource definition. */
public final class R {

  private R() {}

  /** WrapLayout attribute definitions. */
  public static final class attr {
    private attr() {}

    /**
     * The gravity of children in the same line.
     *
     * @attr name android.enlude.enlu:wlyGravity
     */
    public static final int wlyGravity = 2130903382;

    /**
     * Distance to keep between items in child&#x27;s horizontal direction.
     *
     * @attr name android.enlude.enlu:wlyHorizontalSpacing
     */
    public static final int wlyHorizontalSpacing = 2130903383;

    /**
     * The gravity of a child in the layout.
     *
     * @attr name android.enlude.enlu:wlyLayout_gravity
     */
    public static final int wlyLayout_gravity = 2130903384;

    /**
     * Distance to keep between items in child&#x27;s vertical direction.
     *
     * @attr name android.enlude.enlu:wlyVerticalSpacing
     */
    public static final int wlyVerticalSpacing = 2130903385;
  }

  /** WrapLayout id definitions. */
  public static final class id {
    private id() {}

    /** @id android.enlude.enlu:bottom */
    public static final int bottom = 2131230758;

    /**
     * center.
     *
     * @id android.enlude.enlu:center
     */
    public static final int center = 2131230808;

    /** @id android.enlude.enlu:top */
    public static final int top = 2131231078;
  }

  /** WrapLayout styleable definitions. */
  public static final class styleable {
    private styleable() {}

    /** Attributes that can be used with {@code Layout} attributeset. */
    public static final int[] WrapLayout_Layout = new int[] {R.attr.wlyLayout_gravity};

    /**
     * The gravity of a child in the layout.
     *
     * @attr name android.enlude.enlu:wlyLayout_gravity
     */
    public static final int WrapLayout_Layout_wlyLayout_gravity = 0;

    /** Attributes that can be used with {@code WrapLayout} attributeset. */
    public static final int[] WrapLayout = new int[] {
      R.attr.wlyGravity,
      R.attr.wlyHorizontalSpacing,
      R.attr.wlyVerticalSpacing
    };

    /**
     * The gravity of children in the same line.
     *
     * @attr name android.enlude.enlu:wlyGravity
     */
    public static final int WrapLayout_wlyGravity = 0;

    /**
     * Distance to keep between items in child&#x27;s horizontal direction.
     *
     * @attr name android.enlude.enlu:wlyHorizontalSpacing
     */
    public static final int WrapLayout_wlyHorizontalSpacing = 1;

    /**
     * Distance to keep between items in child&#x27;s vertical direction.
     *
     * @attr name android.enlude.enlu:wlyVerticalSpacing
     */
    public static final int WrapLayout_wlyVerticalSpacing = 2;
  }
}
