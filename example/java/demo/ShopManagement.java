/*
 * A management class of the example, started by the agent in its own class loader when named in
 * system property multimanagement1 (class=demo.ShopManagement,classpath=...).
 */
package demo;

public class ShopManagement {

	public ShopManagement() {
		System.out.println("ShopManagement started in " + getClass().getClassLoader());
	}
}
