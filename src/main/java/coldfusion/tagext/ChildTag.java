package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A tag that must sit inside a tag of a given class: its nearest such ancestor is found when
 * the parent is set.
 */
public abstract class ChildTag extends GenericTag {
   private final Class ancestorClass;

   protected ChildTag(Class ancestorClass) {
      this.ancestorClass = ancestorClass;
   }

   public void setParent(Tag parent) {
      super.setParent(parent);
      // The search starts above this tag, so super.setParent must run first. Any enclosing tag of
      // the class counts, not only the direct parent.
      Tag ancestor = TagSupport.findAncestorWithClass(this, ancestorClass);
      if (ancestor == null) {
         // The expected tag name comes from the ancestor class: DocumentTag gives cfdocument.
         throw new MissingAncestorException(tagNameFromClass(), "cf" + ancestorClass.getSimpleName().replaceAll("Tag$", "").toLowerCase());
      }
      setAncestor(ancestor);
   }

   /**
    * Hook for subclasses; it does nothing here.
    */
   protected void setAncestor(Tag ancestor) {
   }

   /** The tag is not inside the tag it belongs in. */
   public static class MissingAncestorException extends ApplicationException {
      public MissingAncestorException(String tag, String ancestor) {
         super(RB.getString(ChildTag.class, "ChildTag.MissingAncestorException", tag, ancestor));
      }
   }
}
