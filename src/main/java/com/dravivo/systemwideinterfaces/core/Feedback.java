/*
 * Holds a feedback's type, target type, parameter map and context. A new instance starts as
 * NOT_SET, targeted at SYSTEM, with an empty HashMap. The getters are final, and equality and the
 * hash code depend only on params and type.
 */
package com.dravivo.systemwideinterfaces.core;


import java.util.HashMap;
import java.util.Map;

public class Feedback implements IFeedback
{

  /**
   * The fields are protected so subclasses can set the type, target and params after construction.
   */
  protected Type feedbackType;
  protected Map<String,Object> params;
  protected IContext context;
  protected TargetType targetType;

  public Feedback(IContext context)
  {
    this.context = context;
    this.feedbackType = Type.NOT_SET;
    this.targetType = TargetType.SYSTEM;
    this.params = new HashMap<>();
  }
  


  @Override
  public final Type getType()
  {
    return feedbackType;
  }

  
  
  @Override
  public final Map<String, Object> getParams()
  {
    return params;
  }

  

  @Override
  public final TargetType getTargetType()
  {
    return targetType;
  }
  
  public final IContext getContext()
  {
    return context;
  }



  @Override
  public int hashCode()
  {
    // Uses the same two fields as equals, so context and target type affect neither.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((params == null) ? 0 : params.hashCode());
    result = prime * result + ((feedbackType == null) ? 0 : feedbackType.hashCode());
    return result;
  }



  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    // Subclasses pass this test, so a subclass instance with equal params and type counts as
    // equal.
    if (!(obj instanceof Feedback))
      return false;
    Feedback other = (Feedback) obj;
    if (params == null)
    {
      if (other.params != null)
        return false;
    } else if (!params.equals(other.params))
      return false;
    if (feedbackType == null)
    {
      if (other.feedbackType != null)
        return false;
    } else if (!feedbackType.equals(other.feedbackType))
      return false;
    return true;
  }
  

  @Override
  public String toString()
  {
  
    StringBuilder sb = new StringBuilder();
    // For type NOT_SET, target SYSTEM and one param a=1, this gives "feedback type:NOT_SET, target
    // feedback:SYSTEM, params: (a:1, )", trailing separator included.
    sb.append("feedback type:" + feedbackType);
    sb.append(", target feedback:" + targetType);
    sb.append(", params: (");
  
    // A null key or value in params is printed as null.
    for(Map.Entry<String, Object> param : params.entrySet())
      sb.append(param.getKey() + ":" + param.getValue() + ", ");
    sb.append(")");
    return sb.toString();
  }

}
