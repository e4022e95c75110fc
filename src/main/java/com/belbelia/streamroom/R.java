package com.belbelia.streamroom;

public final class R {
  private R() {}
}
