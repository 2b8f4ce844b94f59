/*
 * Holds the fixed strings of a debugger protocol in one shared instance: a path prefix, the names
 * of actions such as stepping and breakpoint handling, keys for session, event and variable data,
 * and lowercase names for value kinds and attribute types. The private constructor runs only from
 * the static initializer. It stores the instance in MODULE$ and then sets every field, so callers
 * read a constant as DebuggerConstants$.MODULE$.NAME(). All fields are final strings with plain
 * getters, so nothing changes after construction.
 */
package com.dravivo.modules.microflowengine.debugger;

public final class DebuggerConstants$ {
  /**
   * The only handle on the instance, since the constructor is private; it is non-null once class
   * initialisation has run the static block below.
   */
  public static DebuggerConstants$ MODULE$;

  // the constructor registers the single instance in MODULE$
  static {
    // Runs once, when the JVM first initialises the class, so the first access to MODULE$ triggers
    // construction.
    new DebuggerConstants$();
  }

  /**
   * Ends with a slash, so a name appended to it, such as POLL_EVENTS, would read
   * debugger/poll_events.
   */
  public String PATH(){
    return PATH;
  }
  /**
   * Each constant is a private final field behind a public accessor of the same name, assigned
   * once in the constructor.
   */
  private final String PATH;

  /**
   * From here through REMOVE_BREAKPOINT the values name debugger actions, each the lowercase
   * snake-case form of its accessor name; for example, STEP_OVER gives step_over.
   */
  public String POLL_EVENTS(){
    return POLL_EVENTS;
  }
  private final String POLL_EVENTS;
  public String GET_LIST(){
    return GET_LIST;
  }
  private final String GET_LIST;
  public String GET_OBJECT(){
    return GET_OBJECT;
  }
  private final String GET_OBJECT;
  public String GET_OBJECT_FROM_LIST(){
    return GET_OBJECT_FROM_LIST;
  }
  private final String GET_OBJECT_FROM_LIST;
  public String START_SESSION(){
    return START_SESSION;
  }
  private final String START_SESSION;
  public String STOP_SESSION(){
    return STOP_SESSION;
  }
  private final String STOP_SESSION;
  public String STEP_OVER(){
    return STEP_OVER;
  }
  private final String STEP_OVER;
  public String STEP_INTO(){
    return STEP_INTO;
  }
  private final String STEP_INTO;
  public String STEP_OUT(){
    return STEP_OUT;
  }
  private final String STEP_OUT;
  public String CONTINUE(){
    return CONTINUE;
  }
  private final String CONTINUE;
  public String ADD_BREAKPOINT(){
    return ADD_BREAKPOINT;
  }
  private final String ADD_BREAKPOINT;
  public String REMOVE_BREAKPOINT(){
    return REMOVE_BREAKPOINT;
  }
  private final String REMOVE_BREAKPOINT;
  /**
   * From SESSION_TOKEN onward the values are field keys; most match their accessor name in
   * lowercase, with the exceptions noted below.
   */
  public String SESSION_TOKEN(){
    return SESSION_TOKEN;
  }
  private final String SESSION_TOKEN;
  public String BREAKPOINTS(){
    return BREAKPOINTS;
  }
  private final String BREAKPOINTS;
  public String DEBUG_ID(){
    return DEBUG_ID;
  }
  private final String DEBUG_ID;
  public String ACTION(){
    return ACTION;
  }
  private final String ACTION;
  public String PARAMS(){
    return PARAMS;
  }
  private final String PARAMS;
  public String INDEX(){
    return INDEX;
  }
  private final String INDEX;
  public String VARIABLE_NAME(){
    return VARIABLE_NAME;
  }
  private final String VARIABLE_NAME;
  public String MICROFLOW_NAME(){
    return MICROFLOW_NAME;
  }
  private final String MICROFLOW_NAME;
  public String CONDITION(){
    return CONDITION;
  }
  private final String CONDITION;
  public String RESULT(){
    return RESULT;
  }
  private final String RESULT;
  public String STATUS(){
    return STATUS;
  }
  private final String STATUS;
  public String MESSAGE(){
    return MESSAGE;
  }
  private final String MESSAGE;
  public String RUNTIME_VERSION(){
    return RUNTIME_VERSION;
  }
  private final String RUNTIME_VERSION;
  public String PROJECT_ID(){
    return PROJECT_ID;
  }
  private final String PROJECT_ID;
  public String PAUSED_MICROFLOWS(){
    return PAUSED_MICROFLOWS;
  }
  private final String PAUSED_MICROFLOWS;
  /**
   * Holds type, not event_type, so it equals TYPE; both read and write the same key and cannot
   * exist as separate entries in one map.
   */
  public String EVENT_TYPE(){
    return EVENT_TYPE;
  }
  private final String EVENT_TYPE;
  public String DATA(){
    return DATA;
  }
  private final String DATA;
  public String PAUSED_MICROFLOW(){
    return PAUSED_MICROFLOW;
  }
  private final String PAUSED_MICROFLOW;
  public String STOP_DEBUGGING(){
    return STOP_DEBUGGING;
  }
  private final String STOP_DEBUGGING;
  public String SESSION_TAKEOVER(){
    return SESSION_TAKEOVER;
  }
  private final String SESSION_TAKEOVER;
  public String STATE(){
    return STATE;
  }
  private final String STATE;
  public String ID(){
    return ID;
  }
  private final String ID;
  public String OBJECTS(){
    return OBJECTS;
  }
  private final String OBJECTS;
  public String OBJECT_ID(){
    return OBJECT_ID;
  }
  private final String OBJECT_ID;
  /**
   * Holds object_id, the same string as OBJECT_ID, so the two accessors are interchangeable.
   */
  public String MXOBJECT_ID(){
    return MXOBJECT_ID;
  }
  private final String MXOBJECT_ID;
  public String NAME(){
    return NAME;
  }
  private final String NAME;
  public String VALUE(){
    return VALUE;
  }
  private final String VALUE;
  /**
   * The four-letter string null, not a Java null reference; comparing a value to it needs equals.
   */
  public String NULL(){
    return NULL;
  }
  private final String NULL;
  public String ENTITY(){
    return ENTITY;
  }
  private final String ENTITY;
  public String TYPE(){
    return TYPE;
  }
  private final String TYPE;
  public String SIZE(){
    return SIZE;
  }
  private final String SIZE;
  public String ITERATIONS(){
    return ITERATIONS;
  }
  private final String ITERATIONS;
  public String CURRENT(){
    return CURRENT;
  }
  private final String CURRENT;
  public String TOTAL(){
    return TOTAL;
  }
  private final String TOTAL;
  public String SESSION_TIME(){
    return SESSION_TIME;
  }
  private final String SESSION_TIME;

  public String ENUMERATION_NAME(){
    return ENUMERATION_NAME;
  }
  private final String ENUMERATION_NAME;

  /**
   * OBJECT, LIST, REFERENCE, REFERENCE_SET and ATTRIBUTE hold lowercase names, with REFERENCE_SET
   * keeping its underscore as reference_set.
   */
  public String OBJECT(){
    return OBJECT;
  }
  private final String OBJECT;

  public String LIST(){
    return LIST;
  }
  private final String LIST;

  public String REFERENCE(){
    return REFERENCE;
  }
  private final String REFERENCE;

  public String REFERENCE_SET(){
    return REFERENCE_SET;
  }
  private final String REFERENCE_SET;

  public String ATTRIBUTE(){
    return ATTRIBUTE;
  }
  private final String ATTRIBUTE;
  /**
   * AUTO_NUMBER through STRING hold lowercase snake-case type names; for example, DATE_TIME gives
   * date_time and HASH_STRING gives hash_string.
   */
  public String AUTO_NUMBER(){
    return AUTO_NUMBER;
  }
  private final String AUTO_NUMBER;
  public String BINARY(){
    return BINARY;
  }
  private final String BINARY;
  public String BOOLEAN(){
    return BOOLEAN;
  }
  private final String BOOLEAN;
  public String CURRENCY(){
    return CURRENCY;
  }
  private final String CURRENCY;
  public String DOUBLE(){
    return DOUBLE;
  }
  private final String DOUBLE;
  public String DATE_TIME(){
    return DATE_TIME;
  }
  private final String DATE_TIME;
  public String ENUM(){
    return ENUM;
  }
  private final String ENUM;
  public String HASH_STRING(){
    return HASH_STRING;
  }
  private final String HASH_STRING;
  public String INTEGER(){
    return INTEGER;
  }
  private final String INTEGER;
  public String LONG(){
    return LONG;
  }
  private final String LONG;
  public String STRING(){
    return STRING;
  }
  private final String STRING;

  /**
   * MODULE$ is assigned before any field, so code reading through MODULE$ during this constructor
   * would see null constants. Every final field must be assigned here exactly once, or the class
   * will not compile.
   */
  private DebuggerConstants$() {
    MODULE$ = this;
    PATH =  "debugger/";
    POLL_EVENTS =  "poll_events";
    GET_LIST =  "get_list";
    GET_OBJECT =  "get_object";
    GET_OBJECT_FROM_LIST =  "get_object_from_list";
    START_SESSION =  "start_session";
    STOP_SESSION =  "stop_session";
    STEP_OVER =  "step_over";
    STEP_INTO =  "step_into";
    STEP_OUT =  "step_out";
    CONTINUE =  "continue";
    ADD_BREAKPOINT =  "add_breakpoint";
    REMOVE_BREAKPOINT =  "remove_breakpoint";
    SESSION_TOKEN =  "session_token";
    BREAKPOINTS =  "breakpoints";
    DEBUG_ID =  "debug_id";
    ACTION =  "action";
    PARAMS =  "params";
    INDEX =  "index";
    VARIABLE_NAME =  "variable_name";
    MICROFLOW_NAME =  "microflow_name";
    CONDITION =  "condition";
    RESULT =  "result";
    STATUS =  "status";
    MESSAGE =  "message";
    RUNTIME_VERSION =  "runtime_version";
    PROJECT_ID =  "project_id";
    PAUSED_MICROFLOWS =  "paused_microflows";
    EVENT_TYPE =  "type";
    DATA =  "data";
    PAUSED_MICROFLOW =  "paused_microflow";
    STOP_DEBUGGING =  "stop_debugging";
    SESSION_TAKEOVER =  "session_takeover";
    STATE =  "state";
    ID =  "id";
    OBJECTS =  "objects";
    OBJECT_ID =  "object_id";
    MXOBJECT_ID =  "object_id";
    NAME =  "name";
    VALUE =  "value";
    NULL =  "null";
    ENTITY =  "entity";
    TYPE =  "type";
    SIZE =  "size";
    ITERATIONS =  "iterations";
    CURRENT =  "current";
    TOTAL =  "total";
    SESSION_TIME =  "session_time";
    ENUMERATION_NAME =  "enumeration_name";
    OBJECT =  "object";
    LIST =  "list";
    REFERENCE =  "reference";
    REFERENCE_SET =  "reference_set";
    ATTRIBUTE =  "attribute";
    AUTO_NUMBER =  "auto_number";
    BINARY =  "binary";
    BOOLEAN =  "boolean";
    CURRENCY =  "currency";
    DOUBLE =  "double";
    DATE_TIME =  "date_time";
    ENUM =  "enum";
    HASH_STRING =  "hash_string";
    INTEGER =  "integer";
    LONG =  "long";
    STRING =  "string";
  }
}
