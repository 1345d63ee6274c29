// Stand-in for EasyPay (com.xgr.easypay), not served: marker for a payment's order data.
package com.xgr.easypay.base;

public interface IPayInfo {
}
