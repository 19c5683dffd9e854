// Stand-in for the host's entity store, written for this project: entities as rows of an H2 database.
package hoststub.platform;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.ActiveObjectsException;
import net.java.ao.Entity;
import net.java.ao.Query;

/**
 * One table per entity interface, named after it (ApiTokenObject -> API_TOKEN_OBJECT), with an
 * auto-increment ID column and one column per getter/setter property (userKey -> USER_KEY). Tables are
 * created on first use. Entities are java.lang.reflect.Proxy instances holding their row's values.
 */
public class H2ActiveObjects implements ActiveObjects {
    private final Connection connection;
    private final Set<Class<?>> createdTables = new HashSet<>();

    public H2ActiveObjects(String jdbcUrl) {
        try {
            this.connection = DriverManager.getConnection(jdbcUrl, "sa", "");
        } catch (SQLException e) {
            throw new ActiveObjectsException("Could not open " + jdbcUrl, e);
        }
    }

    /** Closes the database, as the host does when it stops. */
    public synchronized void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public synchronized <T extends Entity> T create(Class<T> type) {
        String table = ensureTable(type);
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO " + quote(table) + " DEFAULT VALUES", Statement.RETURN_GENERATED_KEYS)) {
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return get(type, keys.getInt(1));
            }
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public synchronized <T extends Entity> T get(Class<T> type, int id) {
        T[] found = find(type, Query.select().where("ID = ?", id));
        return found.length == 0 ? null : found[0];
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Entity> T[] find(Class<T> type, Query query) {
        String table = ensureTable(type);
        // Only the query's where and order clauses reach the SQL here. Any limit, offset or join
        // set on the query is ignored, so every matching row comes back, while the host's store
        // applies them.
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(table));
        if (query.getWhereClause() != null && !query.getWhereClause().isBlank()) {
            sql.append(" WHERE ").append(query.getWhereClause());
        }
        if (query.getOrderClause() != null && !query.getOrderClause().isBlank()) {
            sql.append(" ORDER BY ").append(query.getOrderClause());
        }
        List<T> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
            Object[] params = query.getWhereParams();
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                Map<String, Class<?>> columns = columns(type);
                while (rs.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String column : columns.keySet()) {
                        values.put(column, rs.getObject(column));
                    }
                    result.add(entity(type, table, rs.getInt("ID"), values));
                }
            }
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
        return result.toArray((T[]) Array.newInstance(type, result.size()));
    }

    @Override
    public synchronized <T extends Entity> int count(Class<T> type) {
        String table = ensureTable(type);
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + quote(table))) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public synchronized void delete(Entity... entities) {
        for (Entity entity : entities) {
            Row row = row(entity);
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM " + quote(row.table) + " WHERE ID = ?")) {
                ps.setInt(1, row.id);
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new ActiveObjectsException(e);
            }
        }
    }

    private synchronized void save(Row row) {
        if (row.dirty.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(row.table)).append(" SET ");
        List<String> dirty = new ArrayList<>(row.dirty);
        for (int i = 0; i < dirty.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(quote(dirty.get(i))).append(" = ?");
        }
        sql.append(" WHERE ID = ?");
        try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < dirty.size(); i++) {
                ps.setObject(i + 1, row.values.get(dirty.get(i)));
            }
            ps.setInt(dirty.size() + 1, row.id);
            if (ps.executeUpdate() == 0) {
                throw new ActiveObjectsException("Row " + row.id + " of " + row.table + " no longer exists");
            }
            row.dirty.clear();
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    private String ensureTable(Class<?> type) {
        // Tables take the bare upper-snake name of the interface, unlike the host's store, which
        // prefixes every table name with AO_ and a hash for the plugin.
        String table = upperSnake(type.getSimpleName());
        if (createdTables.contains(type)) {
            return table;
        }
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table))
                .append(" (\"ID\" INT AUTO_INCREMENT PRIMARY KEY");
        for (Map.Entry<String, Class<?>> column : columns(type).entrySet()) {
            ddl.append(", ").append(quote(column.getKey())).append(' ').append(sqlType(column.getValue()));
        }
        ddl.append(')');
        try (Statement st = connection.createStatement()) {
            st.execute(ddl.toString());
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
        createdTables.add(type);
        return table;
    }

    /** Column name -> Java type of every property the interface has a getter for, except ID. */
    private static Map<String, Class<?>> columns(Class<?> type) {
        Map<String, Class<?>> columns = new LinkedHashMap<>();
        for (Method m : type.getMethods()) {
            String property = property(m);
            if (property != null && m.getParameterCount() == 0 && m.getReturnType() != void.class
                    && !m.getDeclaringClass().equals(Entity.class)) {
                columns.put(upperSnake(property), m.getReturnType());
            }
        }
        return columns;
    }

    private static String property(Method m) {
        String name = m.getName();
        for (String prefix : new String[]{"get", "set", "is"}) {
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                return name.substring(prefix.length());
            }
        }
        return null;
    }

    private static String sqlType(Class<?> javaType) {
        if (javaType == String.class) return "VARCHAR(255)";
        if (javaType == long.class) return "BIGINT DEFAULT 0 NOT NULL";
        if (javaType == Long.class) return "BIGINT";
        if (javaType == int.class) return "INT DEFAULT 0 NOT NULL";
        if (javaType == Integer.class) return "INT";
        if (javaType == boolean.class) return "BOOLEAN DEFAULT FALSE NOT NULL";
        if (javaType == Boolean.class) return "BOOLEAN";
        if (javaType == double.class) return "DOUBLE DEFAULT 0 NOT NULL";
        if (javaType == Double.class) return "DOUBLE";
        if (javaType == byte[].class) return "VARBINARY";
        if (javaType == java.util.Date.class) return "TIMESTAMP";
        throw new ActiveObjectsException("Unsupported property type " + javaType.getName());
    }

    /** "userKey" or "UserKey" -> "USER_KEY". */
    private static String upperSnake(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
    }

    private static String quote(String identifier) {
        return '"' + identifier + '"';
    }

    private <T extends Entity> T entity(Class<T> type, String table, int id, Map<String, Object> values) {
        Row row = new Row(type, table, id, values);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, row));
    }

    private Row row(Entity entity) {
        if (entity != null && Proxy.isProxyClass(entity.getClass())
                && Proxy.getInvocationHandler(entity) instanceof Row) {
            return (Row) Proxy.getInvocationHandler(entity);
        }
        throw new ActiveObjectsException("Not an entity of this store: " + entity);
    }

    private final class Row implements InvocationHandler {
        final Class<?> type;
        final String table;
        final int id;
        final Map<String, Object> values;
        final Set<String> dirty = new LinkedHashSet<>();

        Row(Class<?> type, String table, int id, Map<String, Object> values) {
            this.type = type;
            this.table = table;
            this.id = id;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            int argc = args == null ? 0 : args.length;
            if (name.equals("getID") && argc == 0) return id;
            if (name.equals("save") && argc == 0) {
                save(this);
                return null;
            }
            if (name.equals("equals") && argc == 1) {
                Object other = args[0];
                return other != null && Proxy.isProxyClass(other.getClass())
                        && Proxy.getInvocationHandler(other) instanceof Row
                        && ((Row) Proxy.getInvocationHandler(other)).table.equals(table)
                        && ((Row) Proxy.getInvocationHandler(other)).id == id;
            }
            if (name.equals("hashCode") && argc == 0) return table.hashCode() * 31 + id;
            if (name.equals("toString") && argc == 0) return type.getSimpleName() + "{ID=" + id + ", " + values + "}";
            String property = property(method);
            if (property != null) {
                String column = upperSnake(property);
                if (name.startsWith("set") && argc == 1) {
                    values.put(column, args[0]);
                    dirty.add(column);
                    return null;
                }
                if (argc == 0) {
                    return convert(values.get(column), method.getReturnType());
                }
            }
            throw new UnsupportedOperationException(method.toString());
        }
    }

    private static Object convert(Object value, Class<?> target) {
        if (value == null) {
            if (target == long.class) return 0L;
            if (target == int.class) return 0;
            if (target == boolean.class) return false;
            if (target == double.class) return 0d;
            return null;
        }
        if ((target == long.class || target == Long.class) && value instanceof Number) return ((Number) value).longValue();
        if ((target == int.class || target == Integer.class) && value instanceof Number) return ((Number) value).intValue();
        if ((target == double.class || target == Double.class) && value instanceof Number) return ((Number) value).doubleValue();
        if (target == java.util.Date.class && value instanceof java.util.Date) return new java.util.Date(((java.util.Date) value).getTime());
        return value;
    }
}
