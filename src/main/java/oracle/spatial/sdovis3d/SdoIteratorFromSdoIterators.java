package oracle.spatial.sdovis3d;

import java.util.Iterator;

public abstract class SdoIteratorFromSdoIterators implements Iterator {

   /**
    * All Iterators this Iterator iterates over.
    */
   private final Iterator<SdoIterator> m_iterators;

   /**
    * Iterator that is currently being used for getting next node.
    */
   private SdoIterator m_currentIterator;

   /**
    * Constructs an Iterator which iterates through all Iterators indicated by
    * <code>vectorOfIterators</code>.
    * 
    * @param vectorOfIterators List of all Iterators to be considered while
    *           iterating through this iterator.
    */
   public SdoIteratorFromSdoIterators(
           final Iterator<SdoIterator> iterators) {
      m_iterators = iterators;
      getNextIterator();
   }

   /**
    * Obtain next Iterator from <code>m_iterators</code> and stores the
    * reference to the Iterator in <code>m_currentIterator</code> for next
    * steps.
    */
   private void getNextIterator() {
      m_currentIterator = m_iterators.hasNext() ? m_iterators.next() : null;
   }

   /**
    * Determines whether the underlying Iterators have any further data to return
    * (<code>true</code>) or no more data (<code>false</code>).
    * 
    * @return <code>true</code> if the underlying Iterators have any further
    *         data to return, otherwise <code>false</code> is returned.
    * 
    * @see java.util.Iterator#hasNext()
    */
   public boolean hasNext() {
      while (m_currentIterator != null && !m_currentIterator.hasNext()) {
         // acquire new iterator
         getNextIterator();
      }
      return m_currentIterator != null;
   }

   /**
    * Obtain next object from actual underlying Iterator.
    * 
    * @return The next object taken from actual underlying Iterator.
    * 
    * @see java.util.Iterator#next()
    */
   public Object next() {
      return m_currentIterator.next();
   }

   /**
    * This method is currently not supported and does nothing.
    * 
    * @see java.util.Iterator#remove()
    */
   public void remove() {
   }

}
