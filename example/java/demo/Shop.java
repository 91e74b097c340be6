/*
 * The example application the agent watches (the host's part, not the agent's): for a set time
 * it takes orders whose methods call each other, runs SQL against an in-memory H2 database,
 * requests a servlet served by embedded Jetty, and fails one refund in ten.
 */
package demo;

import com.renvolin.javaagent.Indirect;

public class Shop {

	private final ShopDb db;
	private final ShopServer server;

	Shop(ShopDb db, ShopServer server) {
		this.db = db;
		this.server = server;
	}

	/** Arguments: seconds to run (default 20). */
	public static void main(String[] args) throws Exception {
		long seconds = args.length > 0 ? Long.parseLong(args[0]) : 20;
		// Gives the agent time to take its manager's first spec: probe points that appear while
		// that spec is being applied are reported only from the next spec on.
		Thread.sleep(2000);
		ShopDb db = new ShopDb();
		ShopServer server = new ShopServer();
		Shop shop = new Shop(db, server);
		long end = System.currentTimeMillis() + seconds * 1000;
		int orders = 0;
		while (System.currentTimeMillis() < end) {
			shop.order(orders++);
		}
		server.stop();
		db.close();
		System.out.println("orders: " + orders);
	}

	/** The entry call: it names its customer in the agent's context, which nested calls carry. */
	void order(int n) throws Exception {
		Indirect.addContext(null, "customer", "c" + (n % 3));
		buy(n);
		db.record(n);
		server.get("/shop/item?id=" + n);
		try {
			refund(n);
		}
		catch (NumberFormatException expected) {
		}
	}

	void buy(int n) throws InterruptedException {
		price(n);
		Thread.sleep(10);
	}

	int price(int n) {
		return 100 + n % 7;
	}

	/** Fails in a library call, so the exception reaches refund from a callee. */
	int refund(int n) {
		return n % 10 == 0 ? Integer.parseInt("no refund for order " + n) : 0;
	}
}
