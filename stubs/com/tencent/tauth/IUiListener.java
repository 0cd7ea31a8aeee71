// Stand-in for the QQ SDK's listener type (com.tencent.tauth), which no registry serves: the app only passes it on.
package com.tencent.tauth;

public interface IUiListener {
}
