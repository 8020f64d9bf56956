package com.app.share;

public class EmptyPlaceholder {
}
