/* Stand-in for the hot-fix library's Hack class: the module only prints Hack.class to keep classes verifiable. */
package cn.jiajixin.nuwa;

public class Hack {
}
