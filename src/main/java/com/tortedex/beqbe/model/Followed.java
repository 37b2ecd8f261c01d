package com.tortedex.beqbe.model;

/** A user the profile follows: same fields and same identity (user_id) as a follower. */
public class Followed extends Follower {
}
