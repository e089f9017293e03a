// Stand-in for the SDK host's order record; no module reads any of its fields.
package com.netease.ntunisdk.base;

public class OrderInfo {
}
