# rm_main gets one argument per input port (a table as a pandas DataFrame, a file as its path) and the parameters
# (a dict), and returns one result per output port (a tuple for several).
def rm_main(data, parameters):
    numbers = data.select_dtypes('number').columns
    data[numbers] = data[numbers] * parameters['factor']
    return data
