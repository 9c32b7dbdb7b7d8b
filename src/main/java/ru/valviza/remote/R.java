package ru.valviza.remote;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_push_status = 0x7f040016;
    public static int ic_valviza = 0x7f040015;

    private drawable() {
    }
  }
}
