// Stand-in for the hosting server's transaction manager failure.
package jeus.transaction;

public class TMException extends RuntimeException
{
}
