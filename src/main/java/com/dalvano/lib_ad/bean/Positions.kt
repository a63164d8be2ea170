package com.dalvano.lib_ad.bean

/** The ad positions of a placement; an entry or its id may be missing. */
class Positions(val position: List<Position?>) {
    class Position(val pos_id: String?)
}
