// Accepts every input: an expression that is handed to the database as it is.
grammar accept_everything_as_attribute_value;

expression : ANY* EOF ;

ANY : . ;
