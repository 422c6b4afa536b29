/*
 * Holds one payment order as a mutable bean. The six-argument constructor fills every field at
 * once, while the no-argument constructor leaves them at Java defaults (0, 0.0 and null) to be
 * filled in one by one through the setters.
 */
package cn.dorrario.hangSms.bean;

/**
 * 支付记录
 */
public class PayRecord {

	/**
	 * These fields are package-private rather than private, so other classes in this package can
	 * read or write them directly without going through the setters.
	 */
	int OrderID;
	String Subject;
	String TradeNo;
	String OrderState;// 订单状态
	double OrderTotal;// 订单总价
	/**
	 * The creation time is kept as text exactly as supplied, and nothing here parses or checks its
	 * format.
	 */
	String CreateDate;// 订单创建时间

	public int getOrderID() {
		return OrderID;
	}

	public void setOrderID(int orderID) {
		OrderID = orderID;
	}

	public String getSubject() {
		return Subject;
	}

	public void setSubject(String subject) {
		Subject = subject;
	}

	public String getTradeNo() {
		return TradeNo;
	}

	public void setTradeNo(String tradeNo) {
		TradeNo = tradeNo;
	}

	public String getOrderState() {
		return OrderState;
	}

	public void setOrderState(String orderState) {
		OrderState = orderState;
	}

	public double getOrderTotal() {
		return OrderTotal;
	}

	public void setOrderTotal(double orderTotal) {
		OrderTotal = orderTotal;
	}
	
	public String getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}

	public PayRecord(int orderID, String subject, String tradeNo,
			String orderState, double orderTotal, String createDate) {
		OrderID = orderID;
		Subject = subject;
		TradeNo = tradeNo;
		OrderState = orderState;
		OrderTotal = orderTotal;
		CreateDate = createDate;
	}
	
	public PayRecord() {
		
	}

}
