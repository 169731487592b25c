package at.melratec.pro
