/*
 * Maps one JDBC result row to a User, always reading the id column and then reading only the
 * columns whose UserData flags were passed to the constructor. The flag set must match the columns
 * the query selects, because asking for a flag whose column is absent makes the ResultSet lookup
 * fail. Timestamps become ISO 8601 strings, and IsToken is derived from the token column rather
 * than read.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.esp.util.ISO8601;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.User.UserData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.EnumSet;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class UserMapper implements ResultSetMapper<User> {
	/**
	 * Empty by default, so a mapper built with null fills in only the database id.
	 */
	private EnumSet<UserData> fields = EnumSet.noneOf(UserData.class);
	
	public UserMapper(UserData[] fields) {
		if (null != fields) {
			this.fields.addAll(Arrays.asList(fields));
		}
	}

	@Override
	public User map(int index, ResultSet rs, StatementContext statementContext) throws SQLException {
		User u = new User();
		u.setDbId(rs.getLong("id"));
		if (fields.contains(UserData.UUID)) {
			u.setUuid(rs.getString("guid"));
		}
		if (fields.contains(UserData.CreatedBy)) {
			u.setCreatedBy(rs.getString("created_by"));
		}
		if (fields.contains(UserData.CreationDate)) {
			String creationDate = getDateString(rs.getTimestamp("creation_date"));
			u.setCreationDate(creationDate);
		}
		if (fields.contains(UserData.Email)) {
			u.setEmail(rs.getString("email"));
		}
		if (fields.contains(UserData.FromLdap)) {
			u.setFromLDAP(rs.getBoolean("from_directory_services"));
		}
		if (fields.contains(UserData.LdapSourceDN)) {
			u.setLdapSourceDN(rs.getString("source_dn"));
		}
		if (fields.contains(UserData.LastModifiedDate)) {
			String modificationDate = getDateString(rs.getTimestamp("modification_date"));
			u.setLastModifiedDate(modificationDate);
		}
		if (fields.contains(UserData.LongName)) {
			u.setLongName(rs.getString("fullname"));
		}
		if (fields.contains(UserData.Name)) {
			u.setName(rs.getString("shortname"));
		}
		if (fields.contains(UserData.ModifiedBy)) {
			u.setModifiedBy(rs.getString("modified_by"));
		}
		if (fields.contains(UserData.Notes)) {
			u.setNotes(rs.getString("notes"));	
		}
		if (fields.contains(UserData.Token)) {
			u.setToken(rs.getString("api_token"));
		}
		// IsToken is set only when Token was also requested and the api_token column held a value;
		// otherwise it keeps the User default.
		if (fields.contains(UserData.IsToken) && null != u.getToken()) {
			u.setIsToken(true);
		}
		if (fields.contains(UserData.IdentSvcUuid)) {
			u.setIdentSvcUuid(rs.getString("directory_service_guid"));
		}		
		return u;
	}

	/**
	 * A SQL NULL timestamp yields null instead of a formatted string.
	 */
	private String getDateString(Timestamp pgTimestamp) {
		if (null == pgTimestamp) {
			return null;
		}
		return ISO8601.dateToString(pgTimestamp);
	}

}
