// Stand-in for Hyphenate EaseUI: provider of custom chat rows. The app only ever passes null, so
// no member is needed.
package com.hyphenate.easeui.widget.chatrow;

public interface EaseCustomChatRowProvider {
}
