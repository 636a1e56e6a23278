#!/bin/sh
# Stand-in for the PBX host's system script of the same name, which the function block Execute runs
# through sudo, with the command line as its argument and on its standard input: the shell runs the
# command line that it reads.
exec /bin/sh
