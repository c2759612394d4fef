/**
 * Holds three mutable ints; the constructor ignores its RaceGame argument.
 */
final class IntTriple {

	int first;

	int second; 

	int third;

	IntTriple(RaceGame owner) {
	}

}
