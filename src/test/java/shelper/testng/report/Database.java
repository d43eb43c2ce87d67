/*
 * Gives the tests direct JDBC access to the database the reporters write, so they can read rows
 * back and seed or edit data. Each call opens its own connection from the RcdataSender.mqlurl,
 * mqlusername and mqlpassword settings. It closes that connection, along with the statement and
 * result set, before returning. The values fill the '?' placeholders in order.
 */
package shelper.testng.report;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import shelper.environment.Environment;

/**
 * Reads and writes the reporters' database, with the settings' URL and user, for the tests.
 */
public class Database {
	public static List<Map<String, Object>> select(String sql, Object... values) throws SQLException {
		try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, values);
				ResultSet rs = statement.executeQuery()) {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				// Keys are column labels, so an alias such as count(*) n is read as n.
				// LinkedHashMap keeps the select order, and a repeated label keeps the later
				// column's value.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
				rows.add(row);
			}
			return rows;
		}
	}

	/**
	 * Runs an INSERT or UPDATE; returns the generated key, or 0 when there is none.
	 */
	public static long execute(String sql, Object... values) throws SQLException {
		try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, values)) {
			statement.executeUpdate();
			try (ResultSet keys = statement.getGeneratedKeys()) {
				// prepare asks for generated keys on every statement. An UPDATE yields none and
				// returns 0, while an insert into peter_suite returns the new row's id.
				return keys.next() ? keys.getLong(1) : 0;
			}
		}
	}

	/**
	 * The settings are read through Environment, so a system property such as RcdataSender.mqlurl
	 * set by a test overrides environment.properties.
	 */
	private static Connection connect() throws SQLException {
		return DriverManager.getConnection(Environment.get("RcdataSender.mqlurl"), Environment.get("RcdataSender.mqlusername"),
				Environment.get("RcdataSender.mqlpassword"));
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < values.length; i++)
			statement.setObject(i + 1, values[i]);
		return statement;
	}
}
