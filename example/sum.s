# Adds the numbers that follow the count in sum.dat and prints the total.
        LDW     R4, 0(R26)      # R4 = how many numbers (GP points at the data)
        ADDI    R5, R26, 4      # R5 = address of the first number
        ADD     R2, R0, R0      # R2 = total
LOOP:   LDW     R6, 0(R5)
        ADD     R2, R2, R6
        ADDI    R5, R5, 4
        ADDI    R4, R4, -1
        BNE     R4, R0, LOOP
        PUTINT  R2
        ADDI    R7, R0, 10      # newline
        PUTCHAR R7
        STOP
