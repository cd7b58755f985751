package com.veldevan.shop;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}
  }

  public static final class animator {
    private animator() {}
  }

  public static final class array {
    private array() {}
  }

  public static final class attr {
    private attr() {}
  }

  public static final class bool {
    private bool() {}
  }

  public static final class color {
    private color() {}
  }

  public static final class dimen {
    private dimen() {}
  }

  public static final class drawable {
    private drawable() {}
  }

  public static final class font {
    private font() {}
  }

  public static final class id {
    public static final int position = 2131362802;

    private id() {}
  }

  public static final class integer {
    private integer() {}
  }

  public static final class interpolator {
    private interpolator() {}
  }

  public static final class layout {
    private layout() {}
  }

  public static final class menu {
    private menu() {}
  }

  public static final class mipmap {
    private mipmap() {}
  }

  public static final class plurals {
    private plurals() {}
  }

  public static final class raw {
    private raw() {}
  }

  public static final class string {
    private string() {}
  }

  public static final class style {
    private style() {}
  }

  public static final class styleable {
    public static final int[] attrsSingle = { 2130968905 };
    public static final int[] attrsPair = { 2130968665, 2130968925 };
    public static final int[] attrsLarge = { 2130968641, 2130968794, 2130968942, 2130968943, 2130968944, 2130968950, 2130969042, 2130969052, 2130969079, 2130969088, 2130969300, 2130969311, 2130969573 };
    public static final int[] attrsTriple = { 2130968623, 2130968624, 2130968625 };
    public static final int[] attrsAndroid = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969018, 2130969028, 2130969574, 2130969608 };
    public static final int[] attrsEight = { 2130968778, 2130968779, 2130968781, 2130968783, 2130969459, 2130969460, 2130969691, 2130969693 };
    private styleable() {}
  }

  public static final class xml {
    private xml() {}
  }
}
