/*
 * The example's database: an in-memory H2 database that each order writes with a prepared
 * statement and reads with a plain statement.
 */
package demo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ShopDb {

	private final Connection conn;

	ShopDb() throws SQLException {
		conn = DriverManager.getConnection("jdbc:h2:mem:shop");
		Statement st = conn.createStatement();
		st.execute("CREATE TABLE ORDERS (ID INT PRIMARY KEY, PRICE INT)");
		st.close();
	}

	void record(int n) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("INSERT INTO ORDERS (ID, PRICE) VALUES (?, ?)");
		ps.setInt(1, n);
		ps.setInt(2, 100 + n % 7);
		ps.executeUpdate();
		ps.close();
		Statement st = conn.createStatement();
		ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM ORDERS WHERE PRICE > 102");
		rs.next();
		rs.close();
		st.close();
	}

	void close() throws SQLException {
		conn.close();
	}
}
