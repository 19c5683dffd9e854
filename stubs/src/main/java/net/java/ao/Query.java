// Stand-in for the host's API, written for this project from the plug-in's callers.
package net.java.ao;

/**
 * A select over one entity's table. The where clause and the order clause are SQL over the table's
 * column names (property names in upper case with underscores, e.g. USER_KEY); the where clause's values
 * are given as parameters for its ? marks.
 */
public class Query {
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;

    protected Query() {
    }

    public static Query select() {
        return new Query();
    }

    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params == null ? new Object[0] : params.clone();
        return this;
    }

    public Query order(String clause) {
        this.orderClause = clause;
        return this;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams.clone();
    }

    public String getOrderClause() {
        return orderClause;
    }
}
