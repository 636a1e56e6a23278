#!/bin/sh
# Stand-in for the PBX host's system script of the same name, which the function block ExecuteAsRoot
# runs through sudo: it runs the module's shell script, its first argument, with the arguments after it.
exec /bin/sh "$@"
