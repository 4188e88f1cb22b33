/*
 * Tracks one pending reset of a page AppPolicy.isOwn accepts. begin stores that page and a fresh
 * random nonce, and reply answers only a main-frame, own-origin message on that same page while
 * resumed.
 */
package com.altavan.ai;

import java.util.UUID;

/** Nonce-bound reply tracking for a reset of a trusted shell page. */
final class NativeContentShellReset {
	enum Reply { NONE, COMPLETE, FAILED }
	private String nonce;
	private String page;

	void begin(String expectedPage) {
		if (!AppPolicy.isOwn(expectedPage)) {
			throw new IllegalArgumentException("A trusted reset document is required");
		}
		this.page = expectedPage;
		this.nonce = UUID.randomUUID().toString();
	}

	String nonce() { return nonce; }
	void clear() { nonce = null; page = null; }
	boolean navigation() {
		// A navigation during a pending reset abandons it and returns true; with none pending it
		// returns false.
		if (nonce != null) { clear(); return true; }
		return false;
	}
	boolean matches(String currentPage) {
		return nonce != null && page.equals(currentPage);
	}

	Reply reply(String data, boolean mainFrame, boolean ownOrigin, String currentPage,
			boolean resumed) {
		if (nonce == null || !mainFrame || !ownOrigin || !resumed || !page.equals(currentPage)) {
			return Reply.NONE;
		}
		// With nonce n, only exactly shell-cleared:n or shell-failed:n counts; a stale nonce gives
		// NONE.
		if (("shell-cleared:" + nonce).equals(data)) return Reply.COMPLETE;
		if (("shell-failed:" + nonce).equals(data)) return Reply.FAILED;
		return Reply.NONE;
	}
}
