/*
 * Entry point whose main is empty, so running it does nothing.
 */
package genome.reads;

public class Trimming
{
  public static void main(String[] args)
  {
    
  }
}
