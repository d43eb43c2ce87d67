package shelper.testng.report.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Plain JDBC access for the reporters. The SQL is run as it is handed in, with the values given
 * for its '?' placeholders; an error is logged and shows in the return value, never thrown.
 */
public class MysqlAccessor {
	private static final Logger LOGGER = Logger.getLogger(MysqlAccessor.class.getName());
	private Connection connection;

	public boolean connect(String url, String username, String password) {
		try {
			connection = DriverManager.getConnection(url, username, password);
			return true;
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "数据库连接失败：" + url, e);
			return false;
		}
	}

	/**
	 * The first column of every row, joined by ';'; "" when there is no row or the query fails.
	 */
	public String query(String sql, Object... values) {
		StringBuilder sb = new StringBuilder();
		try (PreparedStatement statement = prepare(sql, values); ResultSet rs = statement.executeQuery()) {
			while (rs.next()) {
				if (sb.length() > 0)
					sb.append(";");
				sb.append(rs.getString(1));
			}
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "查询失败：" + sql, e);
			return "";
		}
		return sb.toString();
	}

	public boolean Insert(String sql, Object... values) {
		return execute(sql, values);
	}

	public boolean Update(String sql) {
		return execute(sql);
	}

	/**
	 * The generated key of the inserted row as text; "" when nothing was inserted or the statement
	 * fails.
	 */
	public String InsertAndGetGeneratedKey(String sql) {
		try (Statement statement = connection.createStatement()) {
			statement.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = statement.getGeneratedKeys()) {
				return keys.next() ? keys.getString(1) : "";
			}
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "插入失败：" + sql, e);
			return "";
		}
	}

	public void closeDBcon() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "数据库连接关闭失败", e);
		}
	}

	private boolean execute(String sql, Object... values) {
		try (PreparedStatement statement = prepare(sql, values)) {
			statement.executeUpdate();
			return true;
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "执行失败：" + sql, e);
			return false;
		}
	}

	private PreparedStatement prepare(String sql, Object... values) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			statement.setObject(i + 1, values[i]);
		return statement;
	}
}
