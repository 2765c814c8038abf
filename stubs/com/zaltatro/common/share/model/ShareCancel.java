/* Stand-in for the share SDK's cancel notice. */
package com.zaltatro.common.share.model;

public class ShareCancel {
}
