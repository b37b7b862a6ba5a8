package h5

/** A download's best byte count so far and how many checks it has not grown. */
typealias n_2 = Pair<Long, Int>
