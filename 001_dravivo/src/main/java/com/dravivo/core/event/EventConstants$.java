/*
 * Supplies fixed event topic strings and property key names through one shared instance, MODULE$,
 * created when the class loads; each method returns the same literal on every call. Topic methods
 * return slash-separated paths under com/dravivo/events, and the rest return short keys such as
 * "context" or "session" that go with those topics.
 */
package com.dravivo.core.event;

public final class EventConstants$
{
  /**
   * Single shared instance; the private constructor leaves this as the only one.
   */
  public static EventConstants$ MODULE$ = new EventConstants$();
  
  private EventConstants$()
  {
  }
  
  public String RefreshObjectTopic()
  {
    return "com/dravivo/events/refresh/object";
  }
  
  public String RefreshClassTopic()
  {
    return "com/dravivo/events/refresh/class";
  }
  
  public String EntityName()
  {
    return "entityName";
  }
  
  public String Context()
  {
    return "context";
  }
  
  public String Guid()
  {
    return "guid";
  }
  
  public String ModelLoadedTopic()
  {
    return "com/dravivo/events/model/loaded";
  }
  
  public String ModelReloadedTopic()
  {
    return "com/dravivo/events/model/reloaded";
  }
  
  public String ModelStore()
  {
	return "modelStore";
  }
  
  public String ConnectionBusCreatedTopic()
  {
    return "com/dravivo/events/connectionbus/created";
  }
  
  public String ConnectionBus()
  {
    return "connectionBus";
  }
  
  public String RuntimeBeforeRunningTopic()
  {
    return "com/dravivo/events/runtime/beforeRunning";
  }
  
  public String MicroflowCreatedTopic()
  {
    return "com/dravivo/events/microflow/created";
  }
  
  public String Microflow()
  {
    return "microflow";
  }
  
  public String Session()
  {
    return "session";
  }
}
