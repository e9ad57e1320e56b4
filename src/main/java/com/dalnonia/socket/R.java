package com.dalnonia.socket;

public final class R {
}
