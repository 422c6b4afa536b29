/*
 * An immutable recharge package: id, name, message count, price and memo, all set once by the
 * constructor.
 */
package cn.dorrario.hangSms.bean;

/**
 * 充值套餐
 */
public class PackageList {
	private int PackageID;
	private String Name;
	private int Count;// 短信条数
	private float Price;// 套餐价格（元）
	private String Memo;

	/**
	 * The parameters differ from the capitalized fields only by case, so plain assignments reach
	 * the fields without this.
	 */
	public PackageList(int packageID, String name, int count, float price, String memo) {
		PackageID = packageID;
		Name = name;
		Count = count;
		Price = price;
		Memo = memo;
	}

	public int getPackageID() {
		return PackageID;
	}

	public String getName() {
		return Name;
	}

	public int getCount() {
		return Count;
	}

	public float getPrice() {
		return Price;
	}

	public String getMemo() {
		return Memo;
	}
}
