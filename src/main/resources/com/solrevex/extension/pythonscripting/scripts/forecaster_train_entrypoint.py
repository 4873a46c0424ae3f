

# Entry point of training a forecast: inputs are the index (one column), the values (the series first, then the
# other columns), the extra inputs and the path of the parameters (index_name and series_name among them).
# rm_train returns the model, or the model and one result per extra output port.
import json as _rm_json
import pandas as _rm_pd


def rm_main(*args):
    with open(args[-1]) as _rm_file:
        _rm_parameters = _rm_json.load(_rm_file)
    _rm_result = rm_train(args[0], args[1], *args[2:-1], _rm_parameters)
    if not isinstance(_rm_result, tuple):
        _rm_result = (_rm_result,)
    return (_rm_result[0], _rm_pd.DataFrame({'description': [str(_rm_result[0])]})) + _rm_result[1:]
