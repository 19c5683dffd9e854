/*
 * SCIM filters (RFC 7644 section 3.4.2.2) and PATCH paths (section 3.5.2).
 * Operators and logical keywords are case-insensitive; "and" binds tighter than "or".
 */
grammar ScimFilter;

filter
    : expr EOF
    ;

patchPath
    : attrPath EOF                              #patchAttribute
    | attrFilter ('.' ATTRNAME)* EOF            #patchAttributeFiltered
    ;

expr
    : NOT '(' expr ')'                          #notExpr
    | expr AND expr                             #andExpr
    | expr OR expr                              #orExpr
    | attrPath PR                               #presentExpr
    | attrPath OPERATOR CRITERIA                #operatorExpr
    | attrFilter                                #attrFilterExpr
    | '(' expr ')'                              #groupExpr
    ;

// valuePath: attrPath "[" valFilter "]"
attrFilter
    : attrPath '[' expr ']'
    ;

// [URI ":"] ATTRNAME [subAttr]; "$" names the resource itself
attrPath
    : URN? ATTRNAME ('.' ATTRNAME)?
    ;

NOT : [nN][oO][tT] ;
AND : [aA][nN][dD] ;
OR  : [oO][rR] ;
PR  : [pP][rR] ;

OPERATOR
    : [eE][qQ] | [nN][eE] | [cC][oO] | [sS][wW] | [eE][wW]
    | [gG][tT] | [lL][tT] | [gG][eE] | [lL][eE]
    ;

// compValue: a JSON string, true, false, null or a number
CRITERIA
    : '"' ( ~["\\] | '\\' . )* '"'
    | [tT][rR][uU][eE]
    | [fF][aA][lL][sS][eE]
    | [nN][uU][lL][lL]
    | '-'? [0-9]+ ( '.' [0-9]+ )? ( [eE] [+\-]? [0-9]+ )?
    ;

// schema URN up to and including the colon before the attribute name
URN
    : [uU][rR][nN] ':' ( [a-zA-Z0-9._\-]+ ':' )+
    ;

ATTRNAME
    : [a-zA-Z$] [a-zA-Z0-9_$\-]*
    ;

WS : [ \t\r\n]+ -> skip ;
