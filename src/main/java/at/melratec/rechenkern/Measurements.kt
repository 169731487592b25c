package at.melratec.rechenkern
